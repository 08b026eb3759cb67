/*
 * The SPP transport on an RFCOMM BluetoothSocket. connect opens the socket that openSocket gives
 * for the address (by default the adapter's device on SppUuids.serviceUuid()) and starts a daemon
 * read thread that hands inbound bytes to WelmeDexSppOperate.writeBytes; when the stream ends
 * without a disconnect call, the link is reported broken through WelmeDexSppOperate.stop. send
 * writes on the caller's thread and reports its result before returning.
 */
package com.welmedex.ai.spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException

class SppClient(
    private val openSocket: (String) -> BluetoothSocket = { address ->
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(SppUuids.serviceUuid())
    }
) : SppConnection {
    @Volatile
    private var socket: BluetoothSocket? = null

    override fun connect(address: String, callback: (Boolean, Int, String?) -> Unit) {
        val s = try {
            openSocket(address).also { it.connect() }
        } catch (e: IOException) {
            callback(false, 1005, e.message)
            return
        }
        socket = s
        Thread({ readLoop(s) }, "SppReadThread").apply { isDaemon = true }.start()
        callback(true, 0, null)
    }

    override fun disconnect() {
        val s = socket
        socket = null
        s?.close()
    }

    fun send(data: ByteArray, callback: (Boolean) -> Unit) {
        val ok = try {
            socket?.outputStream?.run { write(data); flush() } != null
        } catch (e: IOException) {
            false
        }
        callback(ok)
    }

    private fun readLoop(s: BluetoothSocket) {
        val buf = ByteArray(1024)
        try {
            val input = s.inputStream
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (n > 0) WelmeDexSppOperate.writeBytes(buf.copyOf(n))
            }
        } catch (_: IOException) {
        }
        if (socket === s) {
            socket = null
            WelmeDexSppOperate.stop()
        }
    }
}
