/*
 * Receives a microphone recording from AudioRecorder: chunks of audio, recorder errors, a saved
 * file and the end of the recording.
 */
package com.pellanex.sdk.core.asr.callback

interface IVoiceRecordCallback {
    fun onVoiceRecord(recordBytes: ByteArray)

    fun onRecordError(code: Int, msg: String)

    fun onFileSaved(path: String)

    fun onStop()
}
