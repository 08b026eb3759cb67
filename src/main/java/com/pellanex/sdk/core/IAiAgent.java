/*
 * The device side of auth: asks the connected device to sign a cloud token (the answer comes back
 * through AuthApiImpl.onSignUpdated) and starts a device's auth. The Bluetooth layer that talks to
 * the device implements it and hands it to AiAgentSdk.setAgent.
 */
package com.pellanex.sdk.core;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IAiAgent {
    void getSignByTokenFromDevice(BluetoothDeviceBean bluetoothDeviceBean, String token, String timestamp, String appId);

    void deviceConnect(BluetoothDeviceBean bluetoothDeviceBean);
}
