/*
 * Represents one binary WebSocket message with a fixed 12-byte header and a variable payload, and
 * converts it to and from an okio ByteString. encode writes the fields in layout order, and decode
 * in the companion reads them back in the same order, so the two must change together.
 */
package com.pellanex.sdk.core.tts

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Binary WebSocket message.
 *
 * Layout (big-endian):
 * [0]      version
 * [1]      msgType
 * [2]      eventType
 * [3]      status
 * [4..7]   seq (int32)
 * [8..11]  payloadSize (uint32)
 * [12..]   payload bytes
 */
data class WsMessage(
    val version: Byte = 0x1,
    val msgType: Byte,
    val eventType: Byte,
    val status: Byte = 0x0,
    val seq: Int = 0,
    val payload: ByteArray = byteArrayOf()
) {
    fun encode(): ByteString {
        val payloadSize = payload.size
        // Four single bytes plus two ints give 12 header bytes; for example, a 5-byte payload
        // allocates 17.
        val buffer = ByteBuffer.allocate(1 + 1 + 1 + 1 + 4 + 4 + payloadSize)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.put(version)
        buffer.put(msgType)
        buffer.put(eventType)
        buffer.put(status)
        buffer.putInt(seq)
        buffer.putInt(payloadSize)
        if (payloadSize > 0) {
            buffer.put(payload)
        }
        // flip does not change the result, since array() returns the whole backing array, which
        // allocate sized exactly; copyOf gives the ByteString its own array.
        buffer.flip()
        return buffer.array().copyOf().toByteString()
    }

    companion object {
        fun decode(bytes: ByteString): WsMessage {
            // Input shorter than 12 bytes makes one of the reads below throw
            // BufferUnderflowException.
            val buffer = bytes.asByteBuffer()
            buffer.order(ByteOrder.BIG_ENDIAN)
            val version = buffer.get()
            val msgType = buffer.get()
            val eventType = buffer.get()
            val status = buffer.get()
            val seq = buffer.int
            val payloadSize = buffer.int
            // Rejects a declared size larger than the bytes left; any bytes beyond the declared
            // size are ignored.
            if (payloadSize > buffer.remaining()) {
                throw BufferUnderflowException()
            }
            // A negative size, which is how a uint32 above Int.MAX_VALUE reads, passes the check
            // above and yields an empty payload.
            val payload = ByteArray(payloadSize.coerceAtLeast(0))
            if (payloadSize > 0) {
                buffer.get(payload)
            }
            return WsMessage(
                version = version,
                msgType = msgType,
                eventType = eventType,
                status = status,
                seq = seq,
                payload = payload
            )
        }
    }
}
