/*
 * Speech sessions fed by the earbuds (command 72). startDeviceRecord (type 1 meeting, 2 call,
 * 3 subtitle) and startA2DPTranslate open one AsrWsRequest per channel, each with its channel's
 * language pair, and stream the earbud's audio into them: 16-bit PCM, interleaved when a call has
 * two channels, or Opus packets decoded first by the decoder set with setOpusDecoder. Replies go
 * to the callback set by setAsrCallBack (SpeechProcessingDispatcher): code 200 as recognised,
 * translated and TTS results, 600001 into the TtsUtils cache, other codes as errors. The recording
 * is also written to savePath when one is given, reported by onFileSaved when it stops; onClose
 * follows once every channel's session has ended.
 */
package com.pellanex.sdk.core.asr

import android.text.TextUtils
import android.util.Base64
import bm.JsonUtils
import bm.Logger
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.device.bt.entity.BleData
import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger

class AsrBtDataManager private constructor() {
    private var asrCallBack: ISpeechProcessingCallback? = null
    private var opusDecoder: BaseOpusDecoder? = null
    private var fromLanguage: LanguageType = LanguageType.AUTO
    private var toLanguage: LanguageType = LanguageType.ZH_CN
    private var channelLanguages: Array<Pair<LanguageType?, LanguageType?>>? = null
    private var callChannelCount = 1

    @Volatile
    private var requests: List<AsrWsRequest> = emptyList()
    private var isTTs = false
    private var saveOutput: FileOutputStream? = null
    private var savePath: String? = null
    private val packetIndex = AtomicInteger()

    fun setAsrCallBack(asrCallBack: ISpeechProcessingCallback?) {
        this.asrCallBack = asrCallBack
    }

    fun setOpusDecoder(opusDecoder: BaseOpusDecoder) {
        opusDecoder.pcmListener = BaseOpusDecoder.PcmListener { _, _, _, pcm -> onPcm(pcm) }
        this.opusDecoder = opusDecoder
    }

    fun setTranslateLan(fromLanguage: LanguageType?, toLanguage: LanguageType?) {
        this.fromLanguage = fromLanguage ?: LanguageType.AUTO
        this.toLanguage = toLanguage ?: LanguageType.ZH_CN
    }

    fun setCallChannelCount(channelCount: Int) {
        callChannelCount = channelCount
    }

    fun setTranslateLanForChannels(
        leftFrom: LanguageType?, leftTo: LanguageType?,
        rightFrom: LanguageType?, rightTo: LanguageType?
    ) {
        channelLanguages = arrayOf(leftFrom to leftTo, rightFrom to rightTo)
    }

    fun startDeviceRecord(type: Int, savePath: String?) {
        startDeviceRecord(type, false, fromLanguage, toLanguage, false, null, null, null, AsrWsRequest.ttsSpeed, savePath)
    }

    fun startDeviceRecord(
        type: Int, isTranslate: Boolean,
        fromLanguage: LanguageType?, toLanguage: LanguageType?,
        isTTs: Boolean, tTsFormat: TTsFormat?, tTsType: TTsType?,
        ttsSpeaker: String?, ttsSpeed: Float, savePath: String?,
    ) {
        val featureId = when (type) {
            2 -> "feature_call_record"
            3 -> "feature_subtitle_translate"
            else -> "feature_meeting_record"
        }
        setTranslateLan(fromLanguage, toLanguage)
        AsrWsRequest.ttsSpeed = ttsSpeed
        startSession(featureId, if (type == 2) callChannelCount else 1, isTranslate, isTTs,
            tTsFormat ?: TTsFormat.MP3, tTsType ?: TTsType.STREAM, ttsSpeaker, savePath)
    }

    fun stopDeviceRecord(type: Int) {
        stopSession()
    }

    fun startA2DPTranslate() {
        startSession("feature_subtitle_translate", 1, true, false, TTsFormat.MP3, TTsType.STREAM, null, null)
    }

    fun stopA2DPTranslate() {
        stopSession()
    }

    @Synchronized
    private fun startSession(
        featureId: String, channels: Int, isTranslate: Boolean, isTTs: Boolean,
        tTsFormat: TTsFormat, tTsType: TTsType, ttsSpeaker: String?, savePath: String?,
    ) {
        requests.forEach { it.release() }
        this.isTTs = isTTs
        this.savePath = savePath
        saveOutput = savePath?.let { FileOutputStream(it) }
        val ended = AtomicInteger(channels)
        requests = List(channels) { channel ->
            val languages = channelLanguages?.getOrNull(channel)
            val from = languages?.first ?: fromLanguage
            val to = languages?.second ?: toLanguage
            AsrWsRequest.createNewInstance().also {
                it.start(isTranslate, from.language, to.language, isTTs, tTsType.value, tTsFormat.type,
                    ttsSpeaker, "raw", "raw", null, featureId, ChannelCallback(ended))
            }
        }
    }

    @Synchronized
    private fun stopSession() {
        if (requests.isEmpty()) return
        requests.forEach { it.stop() }
        requests = emptyList()
        saveOutput?.let {
            it.close()
            saveOutput = null
            asrCallBack?.onFileSaved(savePath!!)
        }
        asrCallBack?.onStop("")
    }

    /** Command 72 from the earbud (BtMsgReceiverHandler): after its data type byte, audio of the running session. */
    fun handMsg(bleData: BleData) {
        bleData.blePayload?.datas?.takeIf { it.size > 1 }?.let { onDeviceAudio(it.copyOfRange(1, it.size)) }
    }

    /**
     * Earbud audio of the running session: Opus packets when a decoder is set, PCM otherwise.
     * Without a session it goes nowhere, not even to the decoder.
     */
    private fun onDeviceAudio(data: ByteArray) {
        if (requests.isEmpty()) return
        val decoder = opusDecoder
        if (decoder != null) {
            decoder.decode(BaseOpusDecoder.DecoderConfig(SAMPLE_RATE, requests.size), 0, packetIndex.getAndIncrement(), data)
        } else {
            onPcm(data)
        }
    }

    @Synchronized
    private fun onPcm(pcm: ByteArray) {
        val current = requests
        if (current.isEmpty()) return
        saveOutput?.write(pcm)
        asrCallBack?.onVoiceRecord(pcm)
        if (current.size == 1) {
            current[0].data(pcm)
            return
        }
        // Interleaved 16-bit samples: frame i holds one sample of each channel in turn.
        val frameSize = 2 * current.size
        val frames = pcm.size / frameSize
        current.forEachIndexed { channel, request ->
            val channelPcm = ByteArray(frames * 2)
            for (i in 0 until frames) {
                channelPcm[2 * i] = pcm[i * frameSize + 2 * channel]
                channelPcm[2 * i + 1] = pcm[i * frameSize + 2 * channel + 1]
            }
            request.data(channelPcm)
        }
    }

    private inner class ChannelCallback(private val ended: AtomicInteger) : IWsAsrCallback {
        override fun onAsrResult(json: String) {
            val asrRes = JsonUtils.fromJson(json, AsrRes::class.java) ?: return
            val callback = asrCallBack ?: return
            if (asrRes.code == 600001) {
                val play = JsonUtils.fromJson(json, TtsPlayProtocol600001::class.java)
                if (!TextUtils.isEmpty(play?.requestId)) TtsUtils.putTtsPlayParam(play!!.requestId!!, play)
                return
            }
            if (asrRes.code != 200) {
                callback.onError(asrRes.code ?: -1, asrRes.msg)
                return
            }
            if (!TextUtils.isEmpty(asrRes.textResult)) callback.onRecognizeText(asrRes)
            if (!asrRes.speakerResult.isNullOrEmpty()) callback.onSpeakerResult(asrRes)
            if (!TextUtils.isEmpty(asrRes.translateResult?.text)) callback.onTranslateText(asrRes)
            asrRes.ttsResult?.takeIf { isTTs }?.let {
                val play = TtsUtils.getTtsPlayParam(asrRes.requestId)
                callback.onTtsResult(it.translateIndex ?: -1, Base64.decode(it.streamPiece, Base64.DEFAULT),
                    TtsUtils.normalizeSampleRate(play?.playAudioSampleRate), TtsUtils.normalizePlayBit(play?.playAudioBit))
            }
            if (asrRes.isLastPackage) callback.onLastPackage()
        }

        override fun onError(code: Int, msg: String?) {
            asrCallBack?.onError(code, msg)
        }

        override fun onClose() {
            Logger.i(TAG, "onClose")
        }

        override fun onEnd() {
            if (ended.decrementAndGet() == 0) asrCallBack?.onClose()
        }
    }

    companion object {
        private const val TAG = "AsrBtDataManager"
        private const val SAMPLE_RATE = 16000
        private val INSTANCE = AsrBtDataManager()

        @JvmStatic
        fun getInstance(): AsrBtDataManager = INSTANCE
    }
}
