/*
 * The payload of one BLE frame: its command and its data, whose first byte is the data type.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BlePayload {
    private final int cmdType;
    private final byte[] datas;

    public BlePayload(int cmdType, byte[] datas) {
        this.cmdType = cmdType;
        this.datas = datas;
    }

    public int getCmdType() { return cmdType; }
    public int getDataType() { return datas.length == 0 ? 0 : datas[0] & 0xFF; }
    public byte[] getDatas() { return datas; }
}
