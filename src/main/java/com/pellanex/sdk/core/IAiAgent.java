/*
 * The device side of auth: asks the connected device to sign a cloud token (the answer comes back
 * through AuthApiImpl.onSignUpdated), starts a device's auth and tells whether the app's foreground
 * service runs. The Bluetooth layer that talks to the device implements it and hands it to
 * AiAgentSdk.setAgent.
 */
package com.pellanex.sdk.core;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;

public interface IAiAgent {
    void getSignByTokenFromDevice(BluetoothDeviceBean bluetoothDeviceBean, String token, String timestamp, String appId);

    void deviceConnect(BluetoothDeviceBean bluetoothDeviceBean);

    void checkFgsState(BluetoothDeviceBean bluetoothDeviceBean, IFgsStateCheckCallback callback);
}
