/*
 * A connected earbud or case as the SDK knows it: its id (for example its Bluetooth address) and
 * its device name. Handed between threads inside a Bundle, hence Serializable.
 */
package com.pellanex.sdk.core.device.bt;

import java.io.Serializable;

public class BluetoothDeviceBean implements Serializable {
    private String deviceId;
    private String deviceName;

    public BluetoothDeviceBean(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() { return deviceId; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
}
