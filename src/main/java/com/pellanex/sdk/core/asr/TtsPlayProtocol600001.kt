/*
 * The code-600001 reply of the speech-recognition websocket: how the TTS audio of a request is to
 * be played (sample rate and bit depth, e.g. "16bit").
 */
package com.pellanex.sdk.core.asr

data class TtsPlayProtocol600001(
    val requestId: String? = null,
    val playAudioSampleRate: Int? = null,
    val playAudioBit: String? = null,
)
