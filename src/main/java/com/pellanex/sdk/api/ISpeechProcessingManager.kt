/*
 * Speech jobs of the SDK: recognition and translation of microphone audio (with optional TTS),
 * device (earbud) recording and A2DP translation through the Bluetooth device controller, text
 * translation, travel-info extraction and summary, one-shot text-to-speech, and the session
 * settings.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType

/**
 * Declares the phone-side speech jobs and hands out the earbud side as a nested controller through
 * getBluetoothDeviceHandler. The startAsrByAudio and startTranslateByAudio overloads grow in
 * steps, and each step adds options to the one before. The first step adds TTS with its format and
 * speaker, the next adds the codec with the Opus input and output package sizes, and the last adds
 * the format. Three startAsrByAudio forms take no language. Audio results go to an
 * ISpeechProcessingCallback, which is given per call, set with setSpeechProcessingCallback or
 * added as a listener. The split text jobs answer through ISplitRequestCallback, and one-shot
 * speech answers through ITextToSpeechCallback.
 */
interface ISpeechProcessingManager {
    /**
     * Languages and TTS options are nullable here, unlike the non-null ones of the phone-side
     * start calls.
     */
    interface IBluetoothDeviceController {
        fun startDeviceRecord(
            type: Int, isTranslate: Boolean,
            fromLanguage: LanguageType?, toLanguage: LanguageType?,
            isTTs: Boolean, tTsFormat: TTsFormat?, tTsType: TTsType?,
            ttsSpeed: Float, savePath: String?,
        )

        /**
         * Same as the overload above, plus ttsSpeaker, which may be null.
         */
        fun startDeviceRecord(
            type: Int, isTranslate: Boolean,
            fromLanguage: LanguageType?, toLanguage: LanguageType?,
            isTTs: Boolean, tTsFormat: TTsFormat?, tTsType: TTsType?,
            ttsSpeaker: String?, ttsSpeed: Float, savePath: String?,
        )

        fun stopDeviceRecorder(type: Int)

        fun startDeviceRecorder(type: Int)

        /**
         * Like startDeviceRecorder(type), with a savePath that is non-null here, unlike in
         * startDeviceRecord.
         */
        fun startDeviceRecorder(type: Int, savePath: String)

        fun setDeviceTranslateLanguage(fromLanguage: LanguageType?, toLanguage: LanguageType?)

        fun setCallChannelCount(channelCount: Int)

        fun setOpusDecoder(opusDecoder: BaseOpusDecoder)

        /**
         * Sets a source and a target language for the left and the right channel separately, and
         * each of them may be null.
         */
        fun setTranslateLanForChannels(
            leftFrom: LanguageType?, leftTo: LanguageType?,
            rightFrom: LanguageType?, rightTo: LanguageType?,
        )

        /**
         * Paired with stopA2DPTranslate, which takes no arguments.
         */
        fun startA2DPTranslate(fromLanguage: LanguageType?, toLanguage: LanguageType?)

        fun stopA2DPTranslate()
    }

    fun startAsrByAudio(speechProcessingCallback: ISpeechProcessingCallback)

    fun startTranslateByAudio(
        fromLanguage: LanguageType, toLanguage: LanguageType,
        speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startAsrByAudio(
        isNeedTts: Boolean, language: LanguageType, tTsFormat: TTsFormat,
        ttsSpeaker: String?, speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startTranslateByAudio(
        fromLanguage: LanguageType, toLanguage: LanguageType,
        isNeedTts: Boolean, tTsFormat: TTsFormat,
        ttsSpeaker: String?, speechProcessingCallback: ISpeechProcessingCallback,
    )

    /**
     * Adds the codec and the Opus input and output package sizes. None of them has a default, so
     * every caller of this overload and the later ones passes all three.
     */
    fun startAsrByAudio(
        isNeedTts: Boolean, language: LanguageType, tTsFormat: TTsFormat,
        ttsSpeaker: String?, codec: String, opusInputPackageSize: Int,
        opusOutputPackageSize: Int, speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startTranslateByAudio(
        fromLanguage: LanguageType, toLanguage: LanguageType,
        isNeedTts: Boolean, tTsFormat: TTsFormat,
        ttsSpeaker: String?, codec: String,
        opusInputPackageSize: Int, opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startAsrByAudio(
        isNeedTts: Boolean, language: LanguageType, tTsFormat: TTsFormat,
        ttsSpeaker: String?, format: String, codec: String,
        opusInputPackageSize: Int, opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startTranslateByAudio(
        fromLanguage: LanguageType, toLanguage: LanguageType,
        isNeedTts: Boolean, tTsFormat: TTsFormat,
        ttsSpeaker: String?, format: String, codec: String,
        opusInputPackageSize: Int, opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startAsrByAudio(
        isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback,
    )

    fun startAsrByAudio(
        isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?,
        codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback,
    )

    /**
     * Sets one callback, separate from the listeners that the add and remove methods below manage.
     */
    fun setSpeechProcessingCallback(speechProcessingCallback: ISpeechProcessingCallback)

    fun addSpeechProcessingListener(listener: ISpeechProcessingCallback)

    fun removeSpeechProcessingListener(listener: ISpeechProcessingCallback)

    fun getBluetoothDeviceHandler(): IBluetoothDeviceController

    /**
     * The text, both languages and the callback may all be null. Results arrive piece by piece
     * through onSplitResult, and cancelSplitRequest below is the only stop declared for this job
     * and the next two.
     */
    fun translateByTextWithSplit(
        text: String?, language: LanguageType?, targetLanguage: LanguageType?,
        callback: ISplitRequestCallback?,
    )

    fun extracTraveInfoByText(text: String?, callback: ISplitRequestCallback?)

    fun summaryByTextWithSplit(text: String?, callback: ISplitRequestCallback?)

    fun cancelSplitRequest()

    fun stopRecoder()

    /**
     * Only encoding and textToSpeechCallback may be null; every other argument is required,
     * companyId and reqId included.
     */
    fun textToSpeech(
        companyId: String, text: String, reqId: String, speedRatio: Float,
        voiceType: String, encoding: String?, textToSpeechCallback: ITextToSpeechCallback?,
    )

    /**
     * These are session-wide settings, apart from the per-call options of the start methods.
     */
    fun setTtsSampleRate(ttsSampleRate: Int)

    fun setTtsSpeed(ttsSpeed: Float)

    fun enableSpeakerSeparate(enableSpeakerSeparate: Boolean)

    fun setLlmTranslate(llmTranslate: Boolean)
}
