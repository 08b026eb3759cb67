/*
 * The app's transport for the case: it writes each packet to the given device on the given
 * service and characteristic. ScoDeviceManager holds the one for the SCO device.
 */
package com.welmedex.ai.casecmd

import android.bluetooth.BluetoothDevice
import java.util.UUID

fun interface SdkDataCallback {
    fun send(device: BluetoothDevice?, data: ByteArray, serviceUuid: UUID, writeUuid: UUID)
}

object ScoDeviceManager {
    @Volatile
    var scoSdkCallback: SdkDataCallback? = null
}
