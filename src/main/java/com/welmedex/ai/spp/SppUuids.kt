/*
 * The UUIDs of the SPP link: the Serial Port Profile service record that SppClient opens, and the
 * write and notify characteristics handed to the app's AppBridge callback when no transport is set.
 */
package com.welmedex.ai.spp

import java.util.UUID

object SppUuids {
    private val SERVICE: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val WRITE_CHAR: UUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB")
    private val NOTIFY_CHAR: UUID = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB")

    fun serviceUuid(): UUID = SERVICE

    fun writeCharUuid(): UUID = WRITE_CHAR

    fun notifyCharUuid(): UUID = NOTIFY_CHAR
}
