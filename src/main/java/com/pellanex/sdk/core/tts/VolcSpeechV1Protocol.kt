/*
 * Builds and parses a binary frame with a 12-byte header. encodeJsonFullClientRequest packs a
 * UTF-8 JSON string behind a full-client-request header. parseFrame splits an incoming byte array
 * back into header nibbles, the two big-endian ints and the remaining body. Both functions depend
 * on the same version, header-size and type constants, so a layout change must be mirrored in
 * both.
 */
package com.pellanex.sdk.core.tts

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Volc Speech v1 binary protocol (big-endian):
 * header(4 bytes): version(4 bits) + headerSizeWords(4 bits) + msgType(4 bits) + flags(4 bits)
 *                  + serialization(4 bits) + compression(4 bits) + reserved byte
 * followed by uint32 body size + uint32 ext + body.
 */
object VolcSpeechV1Protocol {
    private const val TAG = "VolcSpeechV1"

    const val VERSION = 0x1
    private const val HEADER_SIZE_WORDS = 0x3

    const val MSG_TYPE_FULL_CLIENT_REQUEST = 0x1
    const val MSG_TYPE_START_CONNECTION = 0x2
    const val MSG_TYPE_FINISH_CONNECTION = 0x3
    const val MSG_TYPE_AUDIO_ONLY_CLIENT = 0x4
    const val MSG_TYPE_FULL_SERVER_RESPONSE = 0x5
    const val MSG_TYPE_AUDIO_ONLY_SERVER = 0x6

    private const val COMPRESSION_NONE = 0x0
    private const val SERIALIZATION_JSON = 0x1

    data class ParsedFrame(
        val version: Int,
        val headerSizeWords: Int,
        val msgType: Int,
        val flags: Int,
        val serialization: Int,
        val compression: Int,
        val bodySize: Int,
        val ext: Int,
        val body: ByteArray
    )

    fun encodeJsonFullClientRequest(json: String): ByteString {
        val payload = json.toByteArray()
        /**
         * 12 is the 4 header bytes plus a 4-byte body size plus a 4-byte ext field; for example, a
         * 20-byte JSON gives a 32-byte frame.
         */
        val frame = ByteArray(payload.size + 12)
        val buffer = ByteBuffer.wrap(frame)
        buffer.order(ByteOrder.BIG_ENDIAN)
        /**
         * With VERSION 1 and HEADER_SIZE_WORDS 3 this byte is 0x13; 3 words matches the 12 bytes
         * written before the payload.
         */
        buffer.put(((VERSION shl 4) or HEADER_SIZE_WORDS).toByte())
        buffer.put(((MSG_TYPE_FULL_CLIENT_REQUEST shl 4) or 0x0).toByte())
        buffer.put(((SERIALIZATION_JSON shl 4) or COMPRESSION_NONE).toByte())
        buffer.put(0x00.toByte())
        buffer.putInt(payload.size)
        /**
         * The ext field is always written as zero.
         */
        buffer.putInt(0)
        buffer.put(payload)
        return frame.toByteString()
    }

    fun parseFrame(bytes: ByteArray): ParsedFrame? {
        // Shorter input cannot hold the fixed fields read below, so it yields null instead of a
        // BufferUnderflowException.
        if (bytes.size < 12) return null
        val buffer = ByteBuffer.wrap(bytes)
        buffer.order(ByteOrder.BIG_ENDIAN)

        // Masking with 0xFF turns the signed byte into 0..255, so the shifts below extract clean
        // 4-bit fields.
        val header0 = buffer.get().toInt() and 0xFF
        val header1 = buffer.get().toInt() and 0xFF
        val header2 = buffer.get().toInt() and 0xFF
        buffer.get() // skip header3

        val version = (header0 ushr 4) and 0x0F
        val headerSizeWords = header0 and 0x0F
        val msgType = (header1 ushr 4) and 0x0F
        val flags = header1 and 0x0F
        val serialization = (header2 ushr 4) and 0x0F
        val compression = header2 and 0x0F

        val bodySize = buffer.getInt()
        val ext = buffer.getInt()
        // The body starts at the declared header size, not at the fixed 12 bytes read above, and
        // runs to the end of the input; bodySize is only reported. For example, headerSizeWords 3
        // puts the body start at byte 12.
        val headerSize = headerSizeWords * 4
        if (bytes.size < headerSize) return null

        val body = bytes.copyOfRange(headerSize, bytes.size)

        return ParsedFrame(
            version = version,
            headerSizeWords = headerSizeWords,
            msgType = msgType,
            flags = flags,
            serialization = serialization,
            compression = compression,
            bodySize = bodySize,
            ext = ext,
            body = body
        )
    }
}
