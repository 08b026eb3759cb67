/*
 * One reply of the speech-recognition websocket: code 200 carries recognised text (definite or
 * interim), speaker fingerprints, translated text, a piece of TTS audio (Base64) and the
 * last-package flag; other codes carry an error in msg.
 */
package com.pellanex.sdk.core.asr

data class AsrRes(
    val code: Int? = null,
    val msg: String? = null,
    val requestId: String? = null,
    val textResult: String? = null,
    val isDefinite: Boolean? = null,
    var speakerResult: List<SpeakerResultDTO>? = null,
    val translateResult: TranslateResult? = null,
    val ttsResult: TtsResult? = null,
    val isLastPackage: Boolean = false,
) {
    data class SpeakerResultDTO(val definiteIndex: Int = 0, val featureFingerprint: String = "")

    data class TranslateResult(val text: String? = null, val isDefinite: Boolean? = null)

    data class TtsResult(val streamPiece: String = "", val translateIndex: Int? = null)
}
