/*
 * Result of IAuthApi.doRegister for one device: on success the product key, device name, secret,
 * timestamp and nonce, on failure an error text and code.
 */
package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IRegisterCallback {
    void onRegisterSuccess(BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName,
                           String deviceSecret, String timeStamp, String sonce);

    void onRegisterFailed(BluetoothDeviceBean bluetoothDeviceBean, String error, int code);
}
