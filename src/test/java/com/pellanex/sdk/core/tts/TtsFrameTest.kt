/*
 * Round-trips the binary speech frames: VolcSpeechV1Protocol's full client request through
 * parseFrame, WsMessage through encode and decode, and the header of VolcTtsWsFrame's JSON
 * request. Each test builds a frame, then reads it back or compares its bytes, and checks a short
 * or cut input where one applies.
 */
package com.pellanex.sdk.core.tts

import java.nio.BufferUnderflowException
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TtsFrameTest {

    @Test
    fun fullClientRequestRoundTripsThroughParseFrame() {
        val frame = VolcSpeechV1Protocol.encodeJsonFullClientRequest("{\"a\":1}").toByteArray()
        assertEquals(0x13, frame[0].toInt())
        val parsed = VolcSpeechV1Protocol.parseFrame(frame)!!
        assertEquals(VolcSpeechV1Protocol.MSG_TYPE_FULL_CLIENT_REQUEST, parsed.msgType)
        assertEquals(7, parsed.bodySize)
        assertEquals("{\"a\":1}", String(parsed.body))
        // Eleven zero bytes do not parse; parseFrame returns null instead of throwing.
        assertNull(VolcSpeechV1Protocol.parseFrame(ByteArray(11)))
    }

    @Test
    fun wsMessageDecodesWhatItEncodesAndRejectsATruncatedPayload() {
        val msg = WsMessage(msgType = 0x14, eventType = 0x64, seq = 300, payload = byteArrayOf(1, 2, 3))
        val back = WsMessage.decode(msg.encode())
        assertEquals(300, back.seq)
        assertArrayEquals(byteArrayOf(1, 2, 3), back.payload)

        // Cutting the encoding to 14 bytes leaves the payload short, so decode must throw
        // BufferUnderflowException.
        val cut = msg.encode().toByteArray().copyOf(14).toByteString()
        try {
            WsMessage.decode(cut)
            throw AssertionError("truncated payload accepted")
        } catch (expected: BufferUnderflowException) {
        }
    }

    @Test
    fun ttsFrameCarriesPayloadLengthBigEndian() {
        val out = VolcTtsWsFrame.encodeJsonRequest("x".repeat(300)).toByteArray()
        // Bytes 4 to 7 hold the payload length big-endian: 0, 0, 1, 0x2C is 256 + 44 = 300, the
        // length of the JSON.
        assertArrayEquals(byteArrayOf(0x12, 0x10, 0x10, 0, 0, 0, 1, 0x2C), out.copyOf(8))
        // 8 header bytes plus the 300-byte payload give 308.
        assertEquals(308, out.size)
    }
}
