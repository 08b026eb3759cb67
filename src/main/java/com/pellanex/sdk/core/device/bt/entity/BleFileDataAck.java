/*
 * A device's ack of a split message (command 255): its group ("11" for file data, as hex of the
 * data type byte) and the indices of the frames the device did not get.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.util.ArrayList;

public class BleFileDataAck {
    private final String ackGroup;
    private final ArrayList<String> ackFlag;

    public BleFileDataAck(String ackGroup, ArrayList<String> ackFlag) {
        this.ackGroup = ackGroup;
        this.ackFlag = ackFlag;
    }

    public String getAckGroup() { return ackGroup; }
    public ArrayList<String> getAckFlag() { return ackFlag; }
}
