/*
 * Reads one device message [cmd u16 BE][len u16 BE][payload] into a ScoEvent: 0xAA50..0xAA54 are
 * request replies (one status byte), 0xAA60 audio, 0xAA61 a state report, 0xAA62 text as
 * [final 0/1][UTF-8]. A short message or another id gives null.
 */
package com.welmedex.ai.scocmd

class ScoEventParser {
    fun parse(data: ByteArray): ScoEvent? {
        if (data.size < 4) return null
        val cmd = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        val len = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        if (data.size < 4 + len) return null
        val payload = data.copyOfRange(4, 4 + len)
        return when (cmd) {
            in 0xAA50..0xAA54 -> ScoEvent.ScoResponseEvent(ScoResponse(cmd, payload.firstOrNull() ?: 0xFF.toByte()))
            AUDIO -> ScoEvent.ScoAudioEvent(payload)
            STATE -> ScoEvent.ScoStateEvent(payload)
            TEXT -> if (len < 1) null else ScoEvent.ScoTextEvent(String(payload, 1, len - 1, Charsets.UTF_8), payload[0] == 1.toByte())
            else -> null
        }
    }

    companion object {
        const val AUDIO = 0xAA60
        const val STATE = 0xAA61
        const val TEXT = 0xAA62
    }
}
