/*
 * What every audio recorder offers its callers: start with a state listener (optionally naming a
 * scenario) and stop. The listener hears start (with or without the stream format), stop, a saved
 * file and errors.
 */
package com.pellanex.sdk.core.recorder

interface IBaseAudioRecorder {
    interface RecorderStateListener {
        fun onStarted() {
        }

        fun onStarted(format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int)

        fun onStopped()

        fun onFileSaved(path: String)

        fun onError(message: String)
    }

    fun startRecording(recorderStateListener: RecorderStateListener)

    fun startRecording(recorderStateListener: RecorderStateListener, scenario: String?)

    fun stopRecording()
}
