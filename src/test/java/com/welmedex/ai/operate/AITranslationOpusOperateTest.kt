package com.welmedex.ai.operate

import android.content.Context
import bridge.AppBridge
import com.welmedex.ai.cmd.down.DownstreamCommand
import com.welmedex.ai.spp.SppClient
import com.welmedex.ai.spp.WelmeDexSppOperate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SppStandInEarbud
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AITranslationOpusOperateTest {
    private val earbud = SppStandInEarbud()

    @Before
    fun connect() {
        WelmeDexSppOperate.init()
        WelmeDexSppOperate.setTransport(SppClient(earbud::socketFor))
        WelmeDexSppOperate.connect("00:11:22:33:44:55")
        waitFor { WelmeDexSppOperate.isConnected() }
    }

    @After
    fun release() = WelmeDexSppOperate.release()

    /** Per downstream channel: the sequence and payload size of each audio message the earbud got. */
    private val received = mapOf<Byte, MutableList<Pair<Int, Int>>>(3.toByte() to CopyOnWriteArrayList(), 4.toByte() to CopyOnWriteArrayList())

    /**
     * Drains every frame the earbud has received so far, and fails on a wrong command or on a
     * length field that does not match the frame size.
     */
    private fun collect() {
        while (true) {
            val frame = earbud.received.poll() ?: return
            val buffer = ByteBuffer.wrap(frame)
            assertEquals(DownstreamCommand.AUDIO_DATA, buffer.short.toInt() and 0xFFFF)
            assertEquals(frame.size - 4, buffer.short.toInt())
            val channel = buffer.get()
            buffer.get()
            // Kotlin evaluates the pair left to right, so the sequence byte is read before
            // remaining() is taken, which leaves only the payload size.
            received.getValue(channel).add((buffer.get().toInt() and 0xFF) to buffer.remaining())
        }
    }

    /**
     * Drains the earbud first, so the total includes frames that arrived since the last check.
     */
    private fun bytes(channel: Int): Int { collect(); return received.getValue(channel.toByte()).sumOf { it.second } }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 3000
        // Polls every 10 ms for up to 3 s; the assert after the loop makes a timeout fail the
        // test.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(condition())
    }

    /** ms of a 16 kHz tone as 16-bit PCM. */
    private fun tone(ms: Int) = ByteArray(ms * 32).also { pcm ->
        for (i in 0 until ms * 16) {
            // There are 16 samples per ms, each stored as two little-endian bytes, so 20 ms is 320
            // samples and 640 bytes.
            val s = (sin(i * 2 * Math.PI * 440 / 16000) * 8000).toInt()
            pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
        }
    }

    /**
     * An earbud-to-phone frame 0xAB11 with a two-byte body: the channel, then 1 to stop it or 0 to
     * resume it.
     */
    private fun flowControl(channel: Int, stop: Boolean) =
        byteArrayOf(0xAB.toByte(), 0x11, 0, 2, channel.toByte(), if (stop) 1 else 0)

    @Test
    fun bothChannelsLeaveAsOpusPacketsWithFlowControlHonoured() {
        val operate = AITranslationOpusOperate()
        // a session reset after one packet: the next session numbers its packets from 0 again
        operate.start(16000)
        operate.writeChannel2(tone(20))
        waitFor { bytes(4) == 40 }
        operate.forceReset()
        // Cleared so that the final sequence check sees the second session numbering its packets
        // from 0.
        received.getValue(4).clear()

        operate.start(16000)
        // 100 ms a channel: five 40-byte packets each
        operate.writeChannel1(tone(100))
        operate.writeChannel2(tone(100))
        waitFor { bytes(3) == 200 && bytes(4) == 200 }

        // While channel 3 is stopped, channel 4 still reaches 400 bytes. Channel 3 stays at 200
        // for a further 150 ms, and resuming it releases the 200 bytes it held.
        earbud.send(flowControl(3, true))
        operate.writeChannel1(tone(100))
        operate.writeChannel2(tone(100))
        waitFor { bytes(4) == 400 }
        Thread.sleep(150)
        assertEquals(200, bytes(3))
        earbud.send(flowControl(3, false))
        waitFor { bytes(3) == 400 }

        // 30 ms leaves half a frame that only stop's flush sends
        operate.writeChannel1(tone(30))
        operate.stop()
        // The 30 ms write gives one full frame plus a half frame that stop flushes, two 40-byte
        // packets: 400 + 80 = 480.
        waitFor { bytes(3) == 480 }
        assertEquals(400, bytes(4))
        // Each channel's sequence bytes must run 0, 1, 2 and so on without gaps, and each message
        // must carry a whole number of 40-byte packets, at most five.
        received.values.forEach { messages ->
            assertEquals(messages.indices.toList(), messages.map { it.first })
            assertTrue(messages.all { it.second % 40 == 0 && it.second <= 200 })
        }
    }

    @Test
    fun stopSendsEachBufferedByteOnceWhileThePollThreadStillRuns() {
        // without a transport packets go to the app's callback, here one slower than a poll tick
        val bytes = AtomicInteger()
        WelmeDexSppOperate.setTransport(null)
        AppBridge.setCallback(object : AppBridge.Callback {
            override fun onSppSend(context: Context?, data: ByteArray, serviceUuid: UUID, writeCharUuid: UUID) {
                // Seven header bytes come before the payload in each frame the callback receives.
                bytes.addAndGet(data.size - 7)
                Thread.sleep(100)
            }
        })
        try {
            val operate = AITranslationOpusOperate()
            operate.start(16000)
            // 600 ms: thirty 40-byte packets
            operate.writeChannel1(tone(600))
            operate.stop()
            Thread.sleep(150)
            // All thirty packets, 30 × 40 = 1200 bytes, have arrived by 150 ms after stop; a byte
            // sent twice would push the total above 1200.
            assertEquals(1200, bytes.get())
        } finally {
            AppBridge.setCallback(null)
        }
    }
}
