/*
 * The devices that have connected and passed auth, in connection order; the first one is the
 * master device. A device already in the list (same object) is not added twice.
 */
package com.pellanex.sdk.core.device.bt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectedDeviceManager {
    private static final ConnectedDeviceManager INSTANCE = new ConnectedDeviceManager();
    private final List<BluetoothDeviceBean> mDevices = new CopyOnWriteArrayList<>();

    public static ConnectedDeviceManager getInstance() {
        return INSTANCE;
    }

    public void addDevice(BluetoothDeviceBean bluetoothDeviceBean) {
        if (bluetoothDeviceBean != null) ((CopyOnWriteArrayList<BluetoothDeviceBean>) mDevices).addIfAbsent(bluetoothDeviceBean);
    }

    public List<BluetoothDeviceBean> getDeviceList() {
        return mDevices;
    }

    public BluetoothDeviceBean getMasterDevice() {
        return mDevices.isEmpty() ? null : mDevices.get(0);
    }
}
