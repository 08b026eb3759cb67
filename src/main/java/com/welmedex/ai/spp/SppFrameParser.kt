/*
 * Cuts a stream of SPP bytes into frames [header][cmd u16 BE][len u16 BE][payload][tail], keeping
 * partial bytes between parse calls. Header and tail are optional; the frame returned is the whole
 * frame as received. Bytes before a header, a frame longer than maxFrameSize and a frame whose
 * tail does not match are skipped one byte at a time until a frame lines up again.
 */
package com.welmedex.ai.spp

class SppFrameParser(
    private val header: ByteArray?,
    private val tail: ByteArray?,
    private val maxFrameSize: Int
) {
    private var buffer = ByteArray(0)

    fun parse(data: ByteArray): List<ByteArray> {
        buffer += data
        val frames = mutableListOf<ByteArray>()
        val headerSize = header?.size ?: 0
        val tailSize = tail?.size ?: 0
        while (true) {
            if (header != null) {
                val start = indexOf(header)
                if (start < 0) {
                    buffer = buffer.copyOfRange(maxOf(0, buffer.size - headerSize + 1), buffer.size)
                    break
                }
                buffer = buffer.copyOfRange(start, buffer.size)
            }
            if (buffer.size < headerSize + 4) break
            val len = ((buffer[headerSize + 2].toInt() and 0xFF) shl 8) or (buffer[headerSize + 3].toInt() and 0xFF)
            val total = headerSize + 4 + len + tailSize
            if (total > maxFrameSize) {
                buffer = buffer.copyOfRange(1, buffer.size)
                continue
            }
            if (buffer.size < total) break
            if (tail != null && !buffer.copyOfRange(total - tailSize, total).contentEquals(tail)) {
                buffer = buffer.copyOfRange(1, buffer.size)
                continue
            }
            frames.add(buffer.copyOfRange(0, total))
            buffer = buffer.copyOfRange(total, buffer.size)
        }
        return frames
    }

    fun reset() {
        buffer = ByteArray(0)
    }

    private fun indexOf(pattern: ByteArray): Int {
        for (i in 0..buffer.size - pattern.size) {
            if (buffer.copyOfRange(i, i + pattern.size).contentEquals(pattern)) return i
        }
        return -1
    }
}
