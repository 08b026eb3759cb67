/*
 * Stand-in for the earbud at the far end of the SPP link (not the real device), for the tests.
 * socketFor gives SppClient a fresh Robolectric-shadowed BluetoothSocket whose streams this device
 * serves on its own thread: it cuts what the SDK writes into frames with the SDK's own framing
 * (SppConfig, SppFrameParser) and answers each one from its bytes. A settings query 0x0002 [01]
 * gets 0xAA02 [01 left right case] from the battery levels it holds; a one-byte setting 0x00XX [v]
 * (XX 03..0B, 20, 21) gets 0xAAXX [v] back as confirmation; any other frame, such as the
 * heartbeat, is echoed unchanged. Replies go out in two writes, to split them across reads.
 * refuseConnect makes the next sockets fail to connect, muted stops all answers, and breakLink
 * ends the stream of the current socket as a dropped link does; send writes a frame of its own.
 */
package stubs

import android.bluetooth.BluetoothSocket
import com.welmedex.ai.spp.SppConfig
import com.welmedex.ai.spp.SppFrameParser
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue

class SppStandInEarbud(private val config: SppConfig = SppConfig.default()) {
    @Volatile var refuseConnect = false
    @Volatile var muted = false
    val battery = intArrayOf(80, 75, 60)
    val received = LinkedBlockingQueue<ByteArray>()
    @Volatile private var feeder: OutputStream? = null

    fun socketFor(address: String): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        if (refuseConnect) {
            // The shadow throws the set exception only from a closed socket.
            socket.close()
            shadow.setConnectException(IOException("$address refused"))
        }
        val out = shadow.inputStreamFeeder
        val sink = shadow.outputStreamSink
        feeder = out
        Thread({ serve(sink, out) }, "SppStandInEarbud").apply { isDaemon = true }.start()
        return socket
    }

    /** Sends [frame] to the SDK unasked, as the earbud's flow control does. */
    fun send(frame: ByteArray) = synchronized(this) { feeder!!.run { write(frame); flush() } }

    fun breakLink() {
        feeder?.close()
    }

    private fun serve(sink: InputStream, out: OutputStream) {
        val parser = SppFrameParser(config.frameHeader, config.frameTail, config.maxFrameSize)
        val buf = ByteArray(1024)
        try {
            while (true) {
                val n = sink.read(buf)
                if (n < 0) break
                for (frame in parser.parse(buf.copyOf(n))) {
                    received.add(frame)
                    if (muted) continue
                    val reply = answer(frame)
                    synchronized(this) {
                        out.write(reply, 0, reply.size / 2)
                        out.write(reply, reply.size / 2, reply.size - reply.size / 2)
                        out.flush()
                    }
                }
            }
        } catch (_: IOException) {
        }
    }

    private fun answer(frame: ByteArray): ByteArray {
        val h = config.frameHeader?.size ?: 0
        val cmd = ((frame[h].toInt() and 0xFF) shl 8) or (frame[h + 1].toInt() and 0xFF)
        val payload = frame.copyOfRange(h + 4, frame.size - (config.frameTail?.size ?: 0))
        val body = when {
            cmd == 0x0002 && payload.size == 1 && payload[0].toInt() == 1 ->
                byteArrayOf(1) + battery.map { it.toByte() }.toByteArray()
            (cmd in 0x0003..0x000B || cmd == 0x0020 || cmd == 0x0021) && payload.size == 1 -> payload
            else -> return frame
        }
        return wrap(0xAA00 or cmd, body)
    }

    private fun wrap(cmd: Int, body: ByteArray): ByteArray =
        (config.frameHeader ?: ByteArray(0)) +
            byteArrayOf((cmd shr 8).toByte(), cmd.toByte(), (body.size shr 8).toByte(), body.size.toByte()) +
            body + (config.frameTail ?: ByteArray(0))
}
