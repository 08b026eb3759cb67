/*
 * The caller's Bluetooth transport: the SDK hands it each frame for the device, and the data a
 * device sends for the app (command 65).
 */
package com.pellanex.sdk.core.device.bt.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IBtDataUploadCallback {
    void onDataUpload(BluetoothDeviceBean bluetoothDeviceBean, byte[] data);
}
