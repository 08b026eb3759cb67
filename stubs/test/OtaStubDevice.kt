/*
 * Stand-in for the earbud's OTA end of the custom-command link (not the real firmware), for the
 * tests. Connected through CustomCommandManager.connect, it answers each command from its bytes
 * (layout in OtaCommand): start is accepted and, reportDelayMs later on its own thread, the new
 * connection parameters are reported as FF 01 00; the header sets the expected size; data packets
 * are kept in order (a sequence gap spoils the image); the empty end packet closes the image;
 * verify answers 0 only when the CRC-32 and size of what arrived match; the version query answers
 * the version it was made with. log lists the commands as they came.
 */
package stubs

import com.elvinex.bluetooth.custom.ota.OtaCommand
import command.CustomCommandManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import kotlin.concurrent.thread

class OtaStubDevice(private val version: ByteArray, private val reportDelayMs: Long = 50) : CustomCommandManager.Device {
    val log = CopyOnWriteArrayList<String>()
    val image = ByteArrayOutputStream()
    private var expectedSize = 0
    private var nextSeq = 0
    private var intact = true

    override fun onCommand(data: ByteArray): ByteArray? {
        val body = ByteBuffer.wrap(data, 1, data.size - 1)
        return when (data[0]) {
            OtaCommand.CMD_CONTROL -> {
                val op = data[1].toInt()
                log.add(if (op == 0) "start" else "stop")
                if (op == 0) {
                    image.reset(); nextSeq = 0; intact = true
                    thread(isDaemon = true) {
                        Thread.sleep(reportDelayMs)
                        CustomCommandManager.report(byteArrayOf(0xFF.toByte(), 0x01, 0x00))
                    }
                }
                byteArrayOf(OtaCommand.CMD_CONTROL, 0)
            }
            OtaCommand.CMD_VERSION -> byteArrayOf(OtaCommand.CMD_VERSION) + version
            OtaCommand.CMD_FILE_HEADER -> {
                expectedSize = body.int
                log.add("header $expectedSize")
                byteArrayOf(OtaCommand.CMD_FILE_HEADER, 0)
            }
            OtaCommand.CMD_DATA -> {
                val seq = data[1].toInt() and 0xFF
                if (data.size == 2 && seq == 0) {
                    log.add("end ${image.size()}")
                } else {
                    if (seq != nextSeq) intact = false
                    nextSeq = (seq + 1) % 256
                    image.write(data, 2, data.size - 2)
                }
                null
            }
            OtaCommand.CMD_VERIFY -> {
                val crc = CRC32().apply { update(image.toByteArray()) }
                val ok = intact && image.size() == expectedSize && crc.value.toInt() == body.int
                log.add("verify $ok")
                byteArrayOf(OtaCommand.CMD_VERIFY, if (ok) 0 else 1)
            }
            else -> null
        }
    }
}
