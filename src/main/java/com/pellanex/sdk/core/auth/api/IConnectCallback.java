/*
 * Listener added through IAuthApi.addLpConnectStateCallback for a device's connection states; a
 * failure carries an error text and a numeric code.
 */
package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IConnectCallback {
    void onIotConnected(BluetoothDeviceBean bluetoothDeviceBean);

    void onAuthentication(BluetoothDeviceBean bluetoothDeviceBean);

    void onIotDisconnected(BluetoothDeviceBean bluetoothDeviceBean);

    void onIotConnectFailure(BluetoothDeviceBean bluetoothDeviceBean, String error, int code);
}
