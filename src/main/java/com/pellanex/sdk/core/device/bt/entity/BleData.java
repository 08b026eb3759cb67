/*
 * One BLE frame, or a split message joined again: header and payload.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BleData {
    private final BleHeader header;
    private final BlePayload blePayload;

    public BleData(BleHeader header, BlePayload blePayload) {
        this.header = header;
        this.blePayload = blePayload;
    }

    public BleHeader getHeader() { return header; }
    public BlePayload getBlePayload() { return blePayload; }
}
