/*
 * Receives the results of a speech session: recognised, speaker and translated text, TTS audio
 * with its sample rate and bit depth, the last package, the recorded audio and file, the stop of
 * the recording, the close of the session and errors.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.core.asr.AsrRes

interface ISpeechProcessingCallback {
    fun onError(code: Int, msg: String?)

    fun onRecognizeText(asrRes: AsrRes)

    fun onSpeakerResult(asrRes: AsrRes)

    fun onTranslateText(asrRes: AsrRes)

    fun onTtsResult(translateIndex: Int, ttsData: ByteArray, sampleRate: Int, playBit: String)

    fun onLastPackage()

    fun onClose()

    fun onVoiceRecord(recordBytes: ByteArray)

    fun onFileSaved(path: String)

    fun onStop(msg: String)
}
