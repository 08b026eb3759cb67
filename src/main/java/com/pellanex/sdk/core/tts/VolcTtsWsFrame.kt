/*
 * Encodes a JSON string into a binary request frame with an 8-byte header: three packed nibble
 * bytes, a zero byte, and the payload length as a big-endian uint32, followed directly by the
 * UTF-8 JSON. Unlike the VolcSpeechV1Protocol frame, it has no ext field, which matches the
 * header-size nibble of 2 words.
 */
package com.pellanex.sdk.core.tts

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Minimal encoder for the Volc TTS binary WebSocket frame.
 *
 * Structure:
 * - Byte 0: (PROTOCOL_VERSION << 4) | HEADER_SIZE_WORDS
 * - Byte 1: (MESSAGE_TYPE_FULL_CLIENT_REQ << 4) | MSG_FLAGS_NONE
 * - Byte 2: (SERIALIZATION_JSON << 4) | COMPRESSION_NONE
 * - Byte 3: 0x00 (padding)
 * - Bytes 4-7: payload length (uint32 BE)
 * - Bytes 8..end: JSON payload
 */
object VolcTtsWsFrame {
    private const val PROTOCOL_VERSION = 0x1
    private const val HEADER_SIZE_WORDS = 0x2
    private const val MESSAGE_TYPE_FULL_CLIENT_REQ = 0x1
    private const val MSG_FLAGS_NONE = 0x0
    private const val SERIALIZATION_JSON = 0x1
    private const val COMPRESSION_NONE = 0x0

    fun encodeJsonRequest(json: String): ByteString {
        val body = json.toByteArray()
        val header = ByteArray(8)
        header[0] = ((PROTOCOL_VERSION shl 4) or HEADER_SIZE_WORDS).toByte()
        header[1] = ((MESSAGE_TYPE_FULL_CLIENT_REQ shl 4) or MSG_FLAGS_NONE).toByte()
        header[2] = ((SERIALIZATION_JSON shl 4) or COMPRESSION_NONE).toByte()
        header[3] = 0x00
        // 4-7: uint32 payload length, BE
        writeUint32BE(header, 4, body.size)
        // The header and body are copied into one array so that the returned ByteString holds the
        // whole frame contiguously.
        val out = ByteArray(header.size + body.size)
        header.copyInto(out, 0)
        body.copyInto(out, destinationOffset = header.size)
        return out.toByteString(0, out.size)
    }

    /**
     * Writes the four bytes most-significant first; for example, 300 (0x12C) becomes 00 00 01 2C.
     */
    private fun writeUint32BE(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = ((value ushr 24) and 0xFF).toByte()
        buf[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        buf[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        buf[offset + 3] = (value and 0xFF).toByte()
    }
}
