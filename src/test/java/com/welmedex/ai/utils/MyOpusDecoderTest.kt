/*
 * Encodes 100 ms of a 440 Hz tone through OpusEncoderBridge on channel 1 and expects five 40-byte
 * packets. Each packet then goes through MyOpusDecoder, whose listener must see channel 1, request
 * id 7, the packet index and 640 bytes of PCM, the size of one 20 ms frame.
 */
package com.welmedex.ai.utils

import com.pellanex.sdk.core.opus.BaseOpusDecoder
import ok.OpusEncoderBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MyOpusDecoderTest {
    @Test
    fun encodedSpeechDecodesToPcmOfTheSameLength() {
        // 100 ms of a 440 Hz tone, 16 kHz mono 16-bit: five 20 ms frames
        val pcm = ByteArray(3200)
        for (i in 0 until 1600) {
            val s = (sin(i * 2 * Math.PI * 440 / 16000) * 8000).toInt()
            pcm[2 * i] = s.toByte()
            pcm[2 * i + 1] = (s shr 8).toByte()
        }
        OpusEncoderBridge.start(16000, 1, 320, 40)
        OpusEncoderBridge.write(1, pcm)
        // generateSequence stops at the first null poll, so this drains every packet the bridge
        // holds.
        val packets = generateSequence { OpusEncoderBridge.pollPacket(1) }.toList()
        OpusEncoderBridge.release()
        assertEquals(List(5) { 40 }, packets.map { it.size })

        val decoded = mutableListOf<String>()
        val decoder = MyOpusDecoder()
        decoder.pcmListener = BaseOpusDecoder.PcmListener { ch, requestId, index, out ->
            decoded.add("$ch $requestId $index ${out.size}")
        }
        // Each packet is decoded with its own index, and that index must come back unchanged to
        // the listener.
        packets.forEachIndexed { i, p -> decoder.decode(BaseOpusDecoder.DecoderConfig(16000, 1), 7, i, p) }
        assertEquals(List(5) { "1 7 $it 640" }, decoded)
    }
}
