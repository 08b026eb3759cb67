/*
 * Contract of the auth manager for Bluetooth devices: it connects, registers and disconnects a
 * device, reports connection states to listeners, takes a device's sign and renews the token.
 */
package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IAuthApi {
    void addLpConnectStateCallback(IConnectCallback callback);

    void disconnect(BluetoothDeviceBean bluetoothDeviceBean);

    void doConnect(BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName, String deviceSecret);

    /**
     * Reports the outcome through iRegisterCallback rather than a return value.
     */
    void doRegister(BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName, String deviceSecret,
                    String timeStamp, String sonce, IRegisterCallback iRegisterCallback);

    void onSignUpdated(BluetoothDeviceBean bluetoothDeviceBean, String sign);

    String getBusinessSign();

    void updateToken(IAuthInfoUpdateCallback authInfoUpdateCallback);
}
