/*
 * What the device sends on the notify characteristic, as ScoEventParser reads it: audio it
 * streams, a state report, the reply to a request, and text with its final flag.
 */
package com.welmedex.ai.scocmd

sealed class ScoEvent {
    class ScoAudioEvent(val data: ByteArray) : ScoEvent()
    class ScoStateEvent(val data: ByteArray) : ScoEvent()
    class ScoResponseEvent(val data: ScoResponse) : ScoEvent()
    class ScoTextEvent(val text: String, val isFinal: Boolean) : ScoEvent()
}

/** The reply to one request: its reply id (43600..43604) and status byte, 0x00 meaning success. */
class ScoResponse(private val code: Int, private val status: Byte) {
    fun code(): Int = code

    fun isSuccess(): Boolean = status == 0x00.toByte()
}
