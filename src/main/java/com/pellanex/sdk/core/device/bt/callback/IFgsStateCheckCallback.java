/*
 * Answer of IAiAgent.checkFgsState: the app's foreground service runs, or it does not (with a code).
 */
package com.pellanex.sdk.core.device.bt.callback;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IFgsStateCheckCallback {
    void onFgsCheckSuccess(BluetoothDeviceBean bluetoothDeviceBean);

    void onFgsCheckError(BluetoothDeviceBean bluetoothDeviceBean, String deviceName, int code);
}
