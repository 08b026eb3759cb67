/*
 * What a device reports about itself (command 79, data type 0): product key, MAC address and the
 * largest frame it takes (MTU), with the memory its config announced.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BleDeviceInfo {
    private final String productKey;
    private final String mac;
    private final int deviceInfoBleDeviceMtu;
    private int deviceMemory;

    public BleDeviceInfo(String productKey, String mac, int deviceInfoBleDeviceMtu) {
        this.productKey = productKey;
        this.mac = mac;
        this.deviceInfoBleDeviceMtu = deviceInfoBleDeviceMtu;
    }

    public int getDeviceInfoBleDeviceMtu() { return deviceInfoBleDeviceMtu; }
    public void setDeviceMemory(int deviceMemory) { this.deviceMemory = deviceMemory; }

    @Override
    public String toString() {
        return "BleDeviceInfo{productKey=" + productKey + ", mac=" + mac + ", mtu=" + deviceInfoBleDeviceMtu
                + ", deviceMemory=" + deviceMemory + "}";
    }
}
