/*
 * Fans the results of device speech sessions out to every listener added to it; it is itself the
 * callback AsrBtDataManager reports to.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.core.asr.AsrRes
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds one shared dispatcher, reached through getInstance. It repeats every
 * ISpeechProcessingCallback call, with the same arguments, to each added listener in the order the
 * listeners were added.
 */
class SpeechProcessingDispatcher private constructor() : ISpeechProcessingCallback {
    /**
     * A copy-on-write set ignores a listener that is added twice. It also lets a listener add or
     * remove listeners during a dispatch without an error. That dispatch still goes to the
     * listeners that were present when it began.
     */
    private val listeners = CopyOnWriteArraySet<ISpeechProcessingCallback>()

    fun addListener(listener: ISpeechProcessingCallback) {
        listeners.add(listener)
    }

    fun removeListener(listener: ISpeechProcessingCallback) {
        listeners.remove(listener)
    }

    /**
     * A listener that throws stops the dispatch, so the listeners after it miss that event.
     */
    override fun onError(code: Int, msg: String?) = listeners.forEach { it.onError(code, msg) }

    override fun onRecognizeText(asrRes: AsrRes) = listeners.forEach { it.onRecognizeText(asrRes) }

    override fun onSpeakerResult(asrRes: AsrRes) = listeners.forEach { it.onSpeakerResult(asrRes) }

    override fun onTranslateText(asrRes: AsrRes) = listeners.forEach { it.onTranslateText(asrRes) }

    override fun onTtsResult(translateIndex: Int, ttsData: ByteArray, sampleRate: Int, playBit: String) =
        listeners.forEach { it.onTtsResult(translateIndex, ttsData, sampleRate, playBit) }

    override fun onLastPackage() = listeners.forEach { it.onLastPackage() }

    override fun onClose() = listeners.forEach { it.onClose() }

    override fun onVoiceRecord(recordBytes: ByteArray) = listeners.forEach { it.onVoiceRecord(recordBytes) }

    override fun onFileSaved(path: String) = listeners.forEach { it.onFileSaved(path) }

    override fun onStop(msg: String) = listeners.forEach { it.onStop(msg) }

    companion object {
        /**
         * Created eagerly; the private constructor makes it the only instance.
         */
        private val INSTANCE = SpeechProcessingDispatcher()

        @JvmStatic
        fun getInstance(): SpeechProcessingDispatcher = INSTANCE
    }
}
