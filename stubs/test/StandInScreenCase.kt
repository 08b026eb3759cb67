/*
 * Stand-in for the screen case and its display (SCO) device (not the real devices), for the tests.
 * caseLink is the app transport of the case's main link: each request (ids in ScreenFeatures) is
 * answered at once into WelmeDexScreenCaseControlOperate.onDataReceived on the indicate UUID. A
 * query is answered from the state held here in the layout ScreenCaseDataParser reads (00..05 to
 * 0xAA80..0xAA85, 06 to the 0xAA87 flags, 08 to 0xAA89; others get no reply); a setting gets
 * 0xAAXX with 0x00 when its value is one the case knows (and is then kept) and 0x01 otherwise.
 * scoLink (and scoCaseLink, for the case operate's AI sends) is the display device: a request
 * 0x0050..0x0054 (ScoProtocolEncoder) of the right size gets 0xAA50..0xAA54 with 0x00, else 0x01,
 * into WelmeDexScoDeviceControlOperate.onDataReceived on the notify UUID; audio control is also
 * reported back as a state event [control codec] and text as a final text event.
 */
package stubs

import com.welmedex.ai.casecmd.DeviceLanguage
import com.welmedex.ai.casecmd.EqMode
import com.welmedex.ai.casecmd.FindHeadsetMode
import com.welmedex.ai.casecmd.NoiseMode
import com.welmedex.ai.casecmd.ScreenFeatures
import com.welmedex.ai.casecmd.SdkDataCallback
import com.welmedex.ai.casecmd.WelmeDexScreenCaseControlOperate
import com.welmedex.ai.scocmd.ReceivedSdkDataCallback
import com.welmedex.ai.scocmd.ScoEventParser
import com.welmedex.ai.scocmd.ScoProtocolEncoder
import com.welmedex.ai.scocmd.WelmeDexScoDeviceControlOperate
import java.nio.ByteBuffer

class StandInScreenCase {
    var version = 1 to 2
    val battery = intArrayOf(90, 80, 70)
    var noise: Byte = 0
    var eq: Byte = 0
    var language: Byte = 0
    var volume = 30
    var wallpaperIndex = 0
    val wallpapers = 4
    val songs = 12
    val screen = 240 to 320
    val mac = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66)
    val headsetName = "Stand-in buds"
    val capacity = 8_000_000L to 3_000_000L
    val received = mutableListOf<ByteArray>()

    val caseLink = SdkDataCallback { _, data, _, _ ->
        received.add(data)
        answerCase(data)?.let { WelmeDexScreenCaseControlOperate.onDataReceived(it, WelmeDexScreenCaseControlOperate.indicateUuid) }
    }

    val scoLink = ReceivedSdkDataCallback { _, data, _, _ -> answerSco(data) }

    val scoCaseLink = SdkDataCallback { _, data, _, _ -> answerSco(data) }

    private fun cmd(data: ByteArray) = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)

    private fun reply(cmd: Int, body: ByteArray) = ScoProtocolEncoder.message(cmd, body)

    private fun answerCase(data: ByteArray): ByteArray? {
        val cmd = cmd(data)
        val p = data.copyOfRange(4, data.size)
        if (cmd == ScreenFeatures.QUERY) return query(p[0].toInt())
        val v = p.firstOrNull() ?: return reply(0xAA00 or cmd, byteArrayOf(1))
        val ok = when (cmd) {
            ScreenFeatures.COLOR -> p.size == 8
            ScreenFeatures.LANGUAGE -> DeviceLanguage.entries.any { it.value == v }.also { if (it) language = v }
            ScreenFeatures.NOISE_MODE -> NoiseMode.entries.any { it.value == v }.also { if (it) noise = v }
            ScreenFeatures.EQ_MODE -> EqMode.entries.any { it.value == v }.also { if (it) eq = v }
            ScreenFeatures.FIND_HEADSET -> FindHeadsetMode.entries.any { it.value == v }
            ScreenFeatures.INT_SETTING -> (v in 0..100).also { if (it) volume = v.toInt() }
            ScreenFeatures.INDEX_SETTING -> (v in 0 until wallpapers).also { if (it) wallpaperIndex = v.toInt() }
            else -> true
        }
        return reply(0xAA00 or cmd, byteArrayOf(if (ok) 0 else 1))
    }

    private fun query(type: Int): ByteArray? {
        val langBits = (1 shl DeviceLanguage.entries.size) - 1
        return when (type) {
            0x00 -> reply(0xAA80, ByteBuffer.allocate(4).putShort(version.first.toShort()).putShort(version.second.toShort()).array())
            0x01 -> reply(0xAA81, byteArrayOf(1, 1, 0, 0, 0, 0, 0, 0, 0, 0, volume.toByte(), noise, eq, 1, 50, language))
            0x02 -> reply(0xAA82, ByteArray(3) { battery[it].toByte() })
            0x03 -> reply(0xAA83, mac + headsetName.toByteArray().copyOf(20))
            0x04 -> reply(0xAA84, byteArrayOf(screen.first.toByte(), (screen.first shr 8).toByte(),
                screen.second.toByte(), (screen.second shr 8).toByte()) + ByteArray(4) { (langBits shr (8 * it)).toByte() })
            0x05 -> reply(0xAA85, ByteBuffer.allocate(7).put(songs.toByte()).put(wallpapers.toByte())
                .put(wallpaperIndex.toByte()).putInt(0).array())
            0x06 -> reply(0xAA87, ByteBuffer.allocate(4).putInt(langBits).array())
            0x08 -> reply(0xAA89, ByteBuffer.allocate(8).putInt(capacity.first.toInt()).putInt(capacity.second.toInt()).array())
            else -> null
        }
    }

    private fun answerSco(data: ByteArray) {
        val cmd = cmd(data)
        val p = data.copyOfRange(4, data.size)
        val ok = when (cmd) {
            ScoProtocolEncoder.FUNCTION_STATE, ScoProtocolEncoder.AUDIO_CONTROL, ScoProtocolEncoder.DIALOG_STATE -> p.size == 2
            ScoProtocolEncoder.AUDIO_DATA -> p.isNotEmpty()
            ScoProtocolEncoder.TEXT -> p.size >= 14
            else -> return
        }
        notify(reply(0xAA00 or cmd, byteArrayOf(if (ok) 0 else 1)))
        if (!ok) return
        when (cmd) {
            ScoProtocolEncoder.AUDIO_CONTROL -> notify(reply(ScoEventParser.STATE, p))
            ScoProtocolEncoder.TEXT -> notify(reply(ScoEventParser.TEXT, byteArrayOf(1) + p.copyOfRange(14, p.size)))
        }
    }

    private fun notify(frame: ByteArray) =
        WelmeDexScoDeviceControlOperate.onDataReceived(frame, WelmeDexScoDeviceControlOperate.notifyCharUuid)
}
