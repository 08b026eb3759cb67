/*
 * The app's outbound transport for the device: it writes each frame to the given device on the
 * given service and write characteristic.
 */
package com.welmedex.ai.scocmd

import android.bluetooth.BluetoothDevice
import java.util.UUID

fun interface ReceivedSdkDataCallback {
    fun onReceive(device: BluetoothDevice?, data: ByteArray, serviceUuid: UUID, writeCharUuid: UUID)
}
