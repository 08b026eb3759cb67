/*
 * Runs speech recognition, translation and text-to-speech for the SDK through one process-wide
 * instance. Microphone sessions go through asrTransByAudioRealRequest: it checks authentication
 * and feature languages, replaces the AudioRecorder and AsrWsRequest, streams recorded chunks into
 * the websocket, and turns each JSON reply into callbacks on the caller's
 * ISpeechProcessingCallback. Bluetooth-device work goes through the nested controller to
 * AsrBtDataManager, whose results reach listeners through SpeechProcessingDispatcher once
 * setSpeechProcessingCallback or addSpeechProcessingListener has run. Text translation, extraction
 * and summary requests go to HttpRequestManager, and textToSpeech posts over OkHttp after fetching
 * auth info. A session ends when stopRecoder stops the recorder, whose onStop callback then stops
 * the websocket request.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import bm.JsonUtils
import bm.Logger
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.ISpeechProcessingManager
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.api.SpeechProcessingDispatcher
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.asr.AsrWsRequest
import com.pellanex.sdk.core.asr.AudioRecorder
import com.pellanex.sdk.core.asr.HttpRequestManager
import com.pellanex.sdk.core.asr.TtsPlayProtocol600001
import com.pellanex.sdk.core.asr.TtsUtils
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.feature.TcFeatureManager
import com.pellanex.sdk.core.model.TextToSpeechRequestBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.OpusExtraInfo
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType
import com.pellanex.sdk.resp.AuthInfoRes
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

/**
 * Instances come only from getInstance, so every caller shares the same recorder, websocket
 * request and result buffers.
 */
class SpeechProcessingManager private constructor(private val mContext : Context) : ISpeechProcessingManager {

    companion object {
        private const val TAG = "TranslateManager"
        /**
         * Volatile so that a thread reading outside the lock sees an instance that is fully
         * constructed.
         */
        @Volatile
        private var instance: SpeechProcessingManager? = null

        @JvmStatic
        fun getInstance(context: Context): SpeechProcessingManager {
            // Double-checked locking: the fast path skips the lock once the instance exists, and
            // the second check inside the lock stops two racing threads from each building one.
            // Contexts passed on later calls are ignored.
            return instance ?: synchronized(this) {
                // Keeps the application context rather than the caller's, so the singleton does
                // not hold on to an Activity.
                instance ?: SpeechProcessingManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Null until the first microphone session, and replaced by a new AudioRecorder on every
     * successful start.
     */
    private var audioRecorder: AudioRecorder? = null
    /**
     * Non-null while or after a session; its isStart flag is what blocks a second concurrent
     * start.
     */
    private var asrWsRequest: AsrWsRequest? = null
    /**
     * Holds the text of each definite recognition result of the current session, in arrival order,
     * and is emptied at each new start.
     */
    private val recognizedTextList = CopyOnWriteArrayList<String>()
    /**
     * Holds the text of each definite translation of the current session, in arrival order, and is
     * emptied at each new start.
     */
    private val translateList = CopyOnWriteArrayList<String>()

    /**
     * Removes repeated speaker results. Fingerprints are remembered per definiteIndex, and only
     * the group of the index most recently seen is kept.
     */
    class IndexedHistoryManager {
        // Starts at -1, so the first result whose index is not -1 counts as a phase change. At
        // that point nothing is stored, so there is nothing to remove.
        private val currentDefiniteIndex = AtomicInteger(-1)
        // Maps each definiteIndex to the fingerprints already passed on for it. The sets are not
        // thread-safe, so callers lock on them.
        private val historyGroups = ConcurrentHashMap<Int, LinkedHashSet<String>>()

        /**
         * 检测是否进入新阶段（definiteIndex 变化）
         * 自动清理旧数据
         */
        private fun checkPhaseTransition(newIndex: Int) {
            // compareAndSet lets only one thread win a given switch and remove the old group. A
            // losing thread removes nothing, because another thread has already moved the index.
            // Example: the current index is 3 and a result carries 4, so the index becomes 4 and
            // group 3 is dropped.
            val current = currentDefiniteIndex.get()
            if (newIndex != current) {
                // 尝试原子更新索引并清理旧阶段数据
                if (currentDefiniteIndex.compareAndSet(current, newIndex)) {
                    // 清理上一阶段数据
                    historyGroups.remove(current)
                }
            }
        }

        /**
         * 过滤新增的 SpeakerResultDTO
         * @param results 当前批次的结果列表
         * @return 新增的唯一结果列表
         */
        fun filterNewResults(results: List<AsrRes.SpeakerResultDTO>): List<AsrRes.SpeakerResultDTO> {
            // Keeps the input order of the results that pass the filter.
            val newResults = mutableListOf<AsrRes.SpeakerResultDTO>()

            for (dto in results) {
                // 检查阶段变化（自动清理旧索引数据）
                checkPhaseTransition(dto.definiteIndex)
                Logger.i(TAG,"dto.featureFingerprint = ${dto.featureFingerprint}")
                // 获取或创建当前索引的记录集
                val groupIndex = dto.definiteIndex
                // Creates an empty group the first time an index is seen after a phase change.
                val historySet = historyGroups.getOrPut(groupIndex) {
                    LinkedHashSet()
                }

                // 核心去重逻辑：仅当 featureFingerprint 不存在时才添加
                synchronized(historySet) {
                    if (historySet.add(dto.featureFingerprint)) {
                        newResults.add(dto)
                    }
                }
            }
            return newResults
        }
    }

    /**
     * Never reset when a new session starts, so fingerprints from the last index of the previous
     * session still suppress matching results.
     */
    private val historyManager = IndexedHistoryManager()

    /**
     * Device-side controller. The start methods that take languages check them against a feature
     * first and report a refusal through SpeechProcessingDispatcher, since no per-call callback
     * exists here.
     */
    private val bluetoothDeviceController = object : ISpeechProcessingManager.IBluetoothDeviceController {
        override fun startDeviceRecord(
            type: Int, isTranslate: Boolean,
            fromLanguage: LanguageType?, toLanguage: LanguageType?,
            isTTs : Boolean, tTsFormat: TTsFormat?, tTsType: TTsType?,
            ttsSpeed: Float, savePath: String?,
        ) {
            // Forwards with a null speaker to the overload below, so both entry points share the
            // same feature checks.
            startDeviceRecord(
                type, isTranslate, fromLanguage, toLanguage, isTTs, tTsFormat, tTsType,
                null, ttsSpeed, savePath
            )
        }

        override fun startDeviceRecord(
            type: Int, isTranslate: Boolean,
            fromLanguage: LanguageType?, toLanguage: LanguageType?,
            isTTs : Boolean, tTsFormat: TTsFormat?, tTsType: TTsType?,
            ttsSpeaker: String?, ttsSpeed: Float, savePath: String?,
        ) {
            // Chooses the feature the languages are checked against: type 2 means call recording,
            // type 3 means subtitle translation, and any other value means meeting recording.
            val featureName = when (type) {
                // 通话录音
                2 -> "feature_call_record"
                // 字幕翻译
                3 -> "feature_subtitle_translate"
                // 会议录音
                else -> "feature_meeting_record"
            }
            // The source language is always checked, even when no translation is requested.
            val checkFrom = TcFeatureManager.getInstance().checkFeatureLanguage(featureName, fromLanguage?.language)
            if (!checkFrom.isAllowed) {
                SpeechProcessingDispatcher.getInstance().onError(checkFrom.code, checkFrom.message)
                return
            }
            // The target language matters only when translating, so it is checked only then.
            if (isTranslate) {
                val checkTo = TcFeatureManager.getInstance().checkFeatureLanguage(featureName, toLanguage?.language)
                if (!checkTo.isAllowed) {
                    SpeechProcessingDispatcher.getInstance().onError(checkTo.code, checkTo.message)
                    return
                }
            }
            // Reached only when every required language check passed.
            AsrBtDataManager.getInstance().startDeviceRecord(
                type, isTranslate, fromLanguage, toLanguage, isTTs, tTsFormat, tTsType, ttsSpeaker,
                ttsSpeed, savePath
            )
        }

        override fun stopDeviceRecorder(type: Int) {
            AsrBtDataManager.getInstance().stopDeviceRecord(type)
        }

        // Unlike the language-taking overloads, these two start recording without any feature
        // check and without an error path of their own.
        override fun startDeviceRecorder(type: Int) {
            AsrBtDataManager.getInstance().startDeviceRecord(type, null)
        }

        override fun startDeviceRecorder(type: Int, savePath: String) {
            AsrBtDataManager.getInstance().startDeviceRecord(type, savePath)
        }

        override fun setDeviceTranslateLanguage(
            fromLanguage: LanguageType?,
            toLanguage: LanguageType?
        ) {
            AsrBtDataManager.getInstance().setTranslateLan(fromLanguage, toLanguage)
        }

        override fun setCallChannelCount(channelCount: Int) {
            AsrBtDataManager.getInstance().setCallChannelCount(channelCount)
        }

        override fun setOpusDecoder(opusDecoder: BaseOpusDecoder) {
            Logger.i(TAG, "setDecordOpus ==> $opusDecoder")
            AsrBtDataManager.getInstance().setOpusDecoder(opusDecoder)
        }

        override fun setTranslateLanForChannels(
            leftFrom: LanguageType?,
            leftTo: LanguageType?,
            rightFrom: LanguageType?,
            rightTo: LanguageType?
        ) {
            AsrBtDataManager.getInstance().setTranslateLanForChannels(leftFrom, leftTo, rightFrom, rightTo)
        }

        // Both languages are checked against the subtitle-translation feature no matter how the
        // device record type is set.
        override fun startA2DPTranslate(fromLanguage: LanguageType?, toLanguage: LanguageType?) {
            val checkFrom = TcFeatureManager.getInstance().checkFeatureLanguage(
                "feature_subtitle_translate",
                fromLanguage?.language
            )
            if (!checkFrom.isAllowed) {
                SpeechProcessingDispatcher.getInstance().onError(checkFrom.code, checkFrom.message)
                return
            }
            val checkTo = TcFeatureManager.getInstance().checkFeatureLanguage(
                "feature_subtitle_translate",
                toLanguage?.language
            )
            if (!checkTo.isAllowed) {
                SpeechProcessingDispatcher.getInstance().onError(checkTo.code, checkTo.message)
                return
            }
            // Languages are set on AsrBtDataManager before A2DP translation starts, so translation
            // begins with this pair.
            setDeviceTranslateLanguage(fromLanguage, toLanguage)
            AsrBtDataManager.getInstance().startA2DPTranslate()
        }

        override fun stopA2DPTranslate() {
            AsrBtDataManager.getInstance().stopA2DPTranslate()
        }
    }

    /**
     * 纯听
     */
    override fun startAsrByAudio(speechProcessingCallback : ISpeechProcessingCallback) {
        // Defaults to no TTS, MP3 format and no speaker, then goes through the overload that fixes
        // the language.
        startAsrByAudio(false, TTsFormat.MP3, null, speechProcessingCallback)
    }

    /**
     * 互译
     */
    override fun startTranslateByAudio(fromLanguage: LanguageType,
                                       toLanguage: LanguageType, speechProcessingCallback: ISpeechProcessingCallback) {
        // Defaults to no TTS, MP3 format and no speaker.
        startTranslateByAudio(fromLanguage, toLanguage, false,
            TTsFormat.MP3, null, speechProcessingCallback)
    }

    override fun startAsrByAudio(isNeedTts : Boolean, language : LanguageType, tTsFormat: TTsFormat,
                                 ttsSpeaker : String?, speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Passes "raw" into the codec slot of the eight-argument overload, with both opus package
        // sizes at 0.
        startAsrByAudio(isNeedTts, language, tTsFormat, ttsSpeaker, "raw",
            0,0,speechProcessingCallback)
    }

    override fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType,
                                       isNeedTts : Boolean, tTsFormat: TTsFormat,
                                       ttsSpeaker : String?, speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Passes "raw" as the codec with zero opus sizes into the nine-argument translate
        // overload.
        startTranslateByAudio(fromLanguage, toLanguage, isNeedTts, tTsFormat, ttsSpeaker,
            "raw",
            0,0,speechProcessingCallback)
    }

    override fun startAsrByAudio(
        isNeedTts: Boolean, language: LanguageType, tTsFormat: TTsFormat,
        ttsSpeaker: String?, codec: String, opusInputPackageSize: Int,
        opusOutputPackageSize: Int, speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Recognition only: the one language is passed as both source and target, isTranslate is
        // false, TTS is streamed, and the format is fixed to "raw".
        asrTransByAudioRealRequest(
            false, language, language, isNeedTts, tTsFormat, TTsType.STREAM,
            ttsSpeaker, "raw",
            codec, opusInputPackageSize,
            opusOutputPackageSize, speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType,
                                       isNeedTts : Boolean, tTsFormat: TTsFormat,
                                       ttsSpeaker : String?, codec: String,
                                       opusInputPackageSize: Int, opusOutputPackageSize: Int,
                                       speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Translation variant with the format fixed to "raw" and TTS streamed.
        asrTransByAudioRealRequest(
            true, fromLanguage, toLanguage, isNeedTts, tTsFormat, TTsType.STREAM,
            ttsSpeaker, "raw", codec, opusInputPackageSize,
            opusOutputPackageSize, speechProcessingCallback
        )
    }

    /**
     * 纯听
     */
    override fun startAsrByAudio(
        isNeedTts: Boolean, language: LanguageType, tTsFormat: TTsFormat,
        ttsSpeaker: String?, format: String, codec: String,
        opusInputPackageSize: Int, opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Same as the recognition overload above, except the caller also picks the format. The
        // format decides whether opus decode info is sent.
        asrTransByAudioRealRequest(
            false, language, language, isNeedTts, tTsFormat, TTsType.STREAM,
            ttsSpeaker, format, codec, opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    /**
     * 互译
     */
    override fun startTranslateByAudio(fromLanguage: LanguageType, toLanguage: LanguageType,
                                       isNeedTts : Boolean, tTsFormat: TTsFormat,
                                       ttsSpeaker : String?, format: String, codec: String,
                                       opusInputPackageSize: Int, opusOutputPackageSize: Int,
                                       speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Translation variant in which the caller picks both the format and the codec.
        asrTransByAudioRealRequest(
            true, fromLanguage, toLanguage, isNeedTts, tTsFormat, TTsType.STREAM,
            ttsSpeaker, format, codec, opusInputPackageSize, opusOutputPackageSize,
            speechProcessingCallback
        )
    }

    override fun startAsrByAudio(isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?,
                                 speechProcessingCallback: ISpeechProcessingCallback) {
        startAsrByAudio(isNeedTts, tTsFormat, ttsSpeaker, "raw",
            0,0,speechProcessingCallback)
    }

    override fun startAsrByAudio(isNeedTts: Boolean, tTsFormat: TTsFormat, ttsSpeaker: String?,
                                 codec: String,
                                 opusInputPackageSize: Int, opusOutputPackageSize: Int,
                                 speechProcessingCallback: ISpeechProcessingCallback) {
        // Defaults the language to LanguageType.ZH_CN.
        startAsrByAudio(isNeedTts, LanguageType.ZH_CN, tTsFormat, ttsSpeaker, codec,
            opusInputPackageSize,opusOutputPackageSize,speechProcessingCallback)
    }

    /**
     * Shared start path for microphone sessions. Its order is auth, feature-language checks, a
     * guard against a running session, replacement of the websocket request and recorder, then
     * starting the websocket and the recording. Refusals are reported only to
     * iSpeechProcessingCallback; when a session is already running, it returns with no callback at
     * all.
     */
    private fun asrTransByAudioRealRequest(
        isTranslate: Boolean,
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isTTs: Boolean,
        tTsFormat: TTsFormat,
        tTsType: TTsType,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        iSpeechProcessingCallback: ISpeechProcessingCallback?
    ) {
        Logger.i(TAG, "start client record asr...")
        val sdkApi = SdkHolder.getInstance().getClientApi()
        // Auth is checked through SdkHolder's client API here, whereas the text methods use
        // AuthApiImpl.
        if (!sdkApi.hasAuthentication()) {
            Logger.i(TAG, "not Authentication-")
            iSpeechProcessingCallback?.onError(-1002, "Not Authentication")
            return
        }
        // The feature id comes from the configured recording type when one is set, so it can
        // differ from what isTranslate alone would suggest.
        val featureId = resolveFeatureIdForAudio(isTranslate, fromLanguage, toLanguage)
        TcFeatureManager.getInstance().checkFeatureLanguage(featureId, fromLanguage.language).also {
            if (!it.isAllowed) {
                iSpeechProcessingCallback?.onError(it.code, it.message)
                return
            }
        }
        // The target language is checked only when translating, because the recognition paths pass
        // the source language as the target too.
        if (isTranslate) {
            TcFeatureManager.getInstance().checkFeatureLanguage(featureId, toLanguage.language).also {
                if (!it.isAllowed) {
                    iSpeechProcessingCallback?.onError(it.code, it.message)
                    return
                }
            }
        }

        // A session that is already running is left alone, including its recorder, and the call
        // returns quietly.
        if (asrWsRequest != null) {
            if (asrWsRequest!!.isStart) {
                Logger.i(TAG, "asr is starting...")
                return
            }
        }

        // The old request is idle here, and is released before its reference is overwritten.
        if (asrWsRequest != null) {
            asrWsRequest!!.release()
        }

        asrWsRequest = AsrWsRequest.createNewInstance()
        audioRecorder = AudioRecorder()

        // 启动
        if (asrWsRequest != null) {
            // Clears the definite-text buffers so a new session does not carry text over from the
            // last one.
            recognizedTextList.clear()
            translateList.clear()
            var opusExtraInfo: OpusExtraInfo? = null
            // 判断opus
            if ("opus" == codec) {
                if (format == "raw") {
                    opusExtraInfo = OpusExtraInfo()
                    opusExtraInfo.opusInputPackageSize = opusInputPackageSize
                    opusExtraInfo.opusOutputPackageSize = opusOutputPackageSize
                    opusExtraInfo.isDecodeOpus = true
                }
                // Example: an output size of 160 and an input size of 40 give recordSize 320, a
                // decodeMultiple of 8 and sendSize 7680 / 8 = 960. An input size of 0 keeps the
                // multiple at 16, giving sendSize 480.
                val recordSize = opusOutputPackageSize * 2
                var decodeMultiple = 16
                if (opusInputPackageSize != 0) {
                    decodeMultiple = recordSize / opusInputPackageSize
                }
                audioRecorder?.sendSize = 7680 / decodeMultiple
                Logger.i(TAG, "opus audioRecorder = $audioRecorder, sendSize = ${audioRecorder?.sendSize}")
            } else {
                // Non-opus codecs send in chunks of 7680.
                audioRecorder?.sendSize = 7680
                Logger.i(TAG, "pcm audioRecorder = $audioRecorder, sendSize = ${audioRecorder?.sendSize}")
            }
            // The feature id resolved above goes with the start request, and the anonymous
            // IWsAsrCallback maps every server message onto the caller's callback.
            asrWsRequest?.start(
                isTranslate,
                fromLanguage.language, toLanguage.language,
                isTTs, tTsType.value,
                tTsFormat.type, ttsSpeaker, format, codec, opusExtraInfo
                , featureId,
                object : IWsAsrCallback {
                    // The code is read with Gson first. A parse failure leaves it null, and the
                    // message then goes down the AsrRes path.
                    override fun onAsrResult(json: String) {
                        Logger.log("json ==> $json")
                        var code: Int? = null
                        try {
                            val element = Gson().fromJson(json, JsonObject::class.java)
                            code = element?.get("code")?.asInt
                        } catch (_: Throwable) {
                        }

                        // Messages with code 600001 carry TTS playback parameters. They are cached
                        // by requestId for later TTS chunks and are never passed to the callback.
                        if (code != null && code == 600001) {
                            try {
                                val play = JsonUtils.fromJson(json, TtsPlayProtocol600001::class.java)
                                val requestId = play?.requestId
                                val msg = if (requestId.isNullOrEmpty()) {
                                    "600001 ignored: requestId empty"
                                } else {
                                    // The normalized rate and bit depth appear only in the log;
                                    // the cache stores the parsed object as received.
                                    val sr = TtsUtils.normalizeSampleRate(play!!.playAudioSampleRate)
                                    val bit = TtsUtils.normalizePlayBit(play.playAudioBit)
                                    TtsUtils.putTtsPlayParam(requestId, play)
                                    "600001 cached: rid=$requestId, sr=$sr, bit=$bit"
                                }
                                Logger.i(TAG, msg)
                            } catch (e: Throwable) {
                                Logger.i(TAG, "600001 parse error: ${e.message}")
                            }
                            return
                        }

                        // A reply that does not parse to AsrRes produces no callback.
                        val asrRes = JsonUtils.fromJson(json, AsrRes::class.java)
                        asrRes?.let {
                            // Only code 200 counts as success. Any other code is passed to onError
                            // with the server's msg.
                            if (asrRes.code!=null && asrRes.code == 200) {
                                if (!TextUtils.isEmpty(asrRes.textResult)) {
                                    val isDefinite = asrRes.isDefinite
                                    textResultTogether(recognizedTextList)
                                    // Interim results still go to onRecognizeText; only definite
                                    // ones are appended to the session buffer.
                                    if (isDefinite!!) {
                                        recognizedTextList.add(asrRes.textResult)
                                    }
                                    iSpeechProcessingCallback?.onRecognizeText(asrRes)
                                }

                                // 说话人
                                asrRes.speakerResult?.takeIf { it.isNotEmpty() }?.let {
                                    val uniqueList = asrRes.speakerResult?.let { results -> historyManager.filterNewResults(results) }
                                    if (uniqueList != null && !uniqueList.isEmpty()) {
                                        asrRes.speakerResult = uniqueList
                                        iSpeechProcessingCallback?.onSpeakerResult(asrRes)
                                    }
                                }

                                val translateResult = asrRes.translateResult
                                Logger.i(TAG,"translateResult--$translateResult")
                                // Same as recognition: an empty translation text is skipped, and
                                // only definite text is buffered before onTranslateText.
                                translateResult?.let {
                                    val text = it.text
                                    Logger.i(TAG,"translateResultText--$text")
                                    val isDefinite = it.isDefinite
                                    if (!TextUtils.isEmpty(text)) {
                                        translateResultTogether(translateList)
                                        if (isDefinite!!) {
                                            translateList.add(text!!)
                                        }
                                        iSpeechProcessingCallback?.onTranslateText(asrRes)
                                    }
                                }
                                val ttsResult = asrRes.ttsResult
                                Logger.i(TAG, "ttsResult--$ttsResult")
                                // TTS chunks are dropped unless this session asked for TTS. The
                                // Base64 piece is decoded to raw bytes before delivery.
                                ttsResult?.let {
                                    if (isTTs) {
                                        val bytes = Base64.decode(it.streamPiece, Base64.DEFAULT)
                                        val rid = asrRes.requestId
                                        // Looks up the playback parameters cached from the 600001
                                        // message with the same requestId. When none arrived, null
                                        // goes to the normalize helpers, which choose the value.
                                        val play = TtsUtils.getTtsPlayParam(rid)
                                        val sr = TtsUtils.normalizeSampleRate(play?.playAudioSampleRate)
                                        val bit = TtsUtils.normalizePlayBit(play?.playAudioBit)
                                        // A missing translateIndex is reported as -1.
                                        iSpeechProcessingCallback?.onTtsResult(
                                            it.translateIndex ?: -1, bytes,
                                            sr,
                                            bit
                                        )
                                    }
                                }

                                Logger.i(TAG, "onAsrResult: isLastPackage = ${asrRes.isLastPackage}")
                                // Signals that the server has sent its last package for this
                                // session.
                                if (asrRes.isLastPackage) {
                                    iSpeechProcessingCallback?.onLastPackage()
                                }

                            } else {
                                if (iSpeechProcessingCallback != null) {
                                    iSpeechProcessingCallback.onError(asrRes.code ?: -1, asrRes.msg)
                                }
                            }
                        }
                    }

                    override fun onError(code: Int, msg: String?) {
                        Logger.i(TAG, "onError ==> $code msg==> $msg")
                        iSpeechProcessingCallback?.onError(code, msg)

                    }

                    override fun onClose() {
                        Logger.i(TAG, "onClose")
                    }

                    // The caller's onClose fires on the websocket's onEnd; the websocket's own
                    // onClose is only logged.
                    override fun onEnd() {
                        Logger.i(TAG, "onEnd")
                        iSpeechProcessingCallback?.onClose()
                    }
                }
                )
        }

        // Each recorded chunk goes to the caller's onVoiceRecord first and is then sent to the
        // websocket request.
        audioRecorder?.startRecording(mContext, object : IVoiceRecordCallback {
                override fun onVoiceRecord(recordBytes: ByteArray) {
                    iSpeechProcessingCallback?.onVoiceRecord(recordBytes)
                    if (asrWsRequest != null) {
                        Logger.log("send data..." + recordBytes.size)
                        if (asrWsRequest != null) {
                            asrWsRequest!!.data(recordBytes)
                        }
                    }
                }

                override fun onRecordError(code: Int, msg: String) {
                    Logger.log("onRecordError ==> $code msg==> $msg")
                    iSpeechProcessingCallback?.onError(code, msg)
                }

                override fun onFileSaved(path: String) {
                    Logger.log("onFileSaved ==> $path")
                    iSpeechProcessingCallback?.onFileSaved(path)
                }

                // This is how a session ends: stopRecoder stops the recorder, and its onStop stops
                // the websocket request and reports onStop with an empty string.
                override fun onStop() {
                    if (asrWsRequest != null) {
                        asrWsRequest!!.stop()
                    }
                    iSpeechProcessingCallback?.onStop("")
                }
            }
            )
    }

    /**
     * Picks the feature id from the configured recording type. Any exception while reading the
     * config gives null, which leads to the fallback branch.
     */
    private fun resolveFeatureIdForAudio(
        isTranslate: Boolean,
        fromLanguage: LanguageType,
        toLanguage: LanguageType
    ): String {
        // Trimmed and lowercased, so " Call_Record " becomes "call_record" and maps to
        // feature_call_record.
        val recordingType = runCatching {
            SdkHolder.getInstance().getRecordConfig().recordingType
        }.getOrNull()?.trim()?.lowercase()

        // With no recognized type, translation maps to the face-to-face feature and recognition
        // maps to the meeting-record feature.
        return when (recordingType) {
            "simultaneous" -> "feature_simultaneous_interpretation"
            "call_record" -> "feature_call_record"
            "live_record" -> "feature_meeting_record"
            "face_to_face" -> "feature_talk_translate"
            else -> if (isTranslate) "feature_talk_translate" else "feature_meeting_record"
        }
    }

    /**
     * Does the same as addSpeechProcessingListener: it adds the listener to the dispatcher and
     * points AsrBtDataManager's result callback at that dispatcher, so device results reach every
     * registered listener.
     */
    override fun setSpeechProcessingCallback(speechProcessingCallback : ISpeechProcessingCallback) {
        SpeechProcessingDispatcher.getInstance().addListener(speechProcessingCallback)
        AsrBtDataManager.getInstance().setAsrCallBack(SpeechProcessingDispatcher.getInstance())
    }

    override fun addSpeechProcessingListener(listener: ISpeechProcessingCallback) {
        SpeechProcessingDispatcher.getInstance().addListener(listener)
        AsrBtDataManager.getInstance().setAsrCallBack(SpeechProcessingDispatcher.getInstance())
    }

    /**
     * Only the dispatcher's listener list changes; AsrBtDataManager keeps sending to the
     * dispatcher.
     */
    override fun removeSpeechProcessingListener(listener: ISpeechProcessingCallback) {
        SpeechProcessingDispatcher.getInstance().removeListener(listener)
    }

    override fun getBluetoothDeviceHandler(): ISpeechProcessingManager.IBluetoothDeviceController {
        return bluetoothDeviceController
    }

    /**
     * Auth failure is reported as 1002 here, unlike the -1002 used by the audio and TTS paths.
     * Both languages must be allowed for text translation.
     */
    override fun translateByTextWithSplit(text : String?, language : LanguageType?, targetLanguage : LanguageType?,
                                          callback: ISplitRequestCallback?
    ) {
        if (!AuthApiImpl.getInstance(mContext).hasAuthentication()) {
            Logger.i(TAG, "translateBytextWithSplit-not Authentication-")
            callback?.onError(1002, "Not Authentication")
            return
        }
        val checkFrom = TcFeatureManager.getInstance()
            .checkFeatureLanguage("feature_text_translate", language?.language)
        if (!checkFrom.isAllowed) {
            callback?.onError(checkFrom.code, checkFrom.message)
            return
        }
        val checkTo = TcFeatureManager.getInstance()
            .checkFeatureLanguage("feature_text_translate", targetLanguage?.language)
        if (!checkTo.isAllowed) {
            callback?.onError(checkTo.code, checkTo.message)
            return
        }
        HttpRequestManager.getInstance().translateByTextWithSplit(
            text, language, targetLanguage, callback
        )
    }

    /**
     * A null text is sent as an empty string.
     */
    override fun extracTraveInfoByText(text: String?, callback: ISplitRequestCallback?) {
        if (!AuthApiImpl.getInstance(mContext).hasAuthentication()) {
            Logger.i(TAG, "extracTraveInfoByText-not Authentication-")
            callback?.onError(1002, "Not Authentication")
            return
        }
        val checkFeature =
            TcFeatureManager.getInstance().checkFeature("feature_travel_info_extraction")
        if (!checkFeature.isAllowed) {
            callback?.onError(checkFeature.code, checkFeature.message)
            return
        }
        HttpRequestManager.getInstance().travelInfoExtractionByTextWithSplit(
            text ?: "", callback
        )
    }

    /**
     * Needs the AI summary feature. The text is passed through as received, including null.
     */
    override fun summaryByTextWithSplit(text: String?, callback: ISplitRequestCallback?) {
        if (!AuthApiImpl.getInstance(mContext).hasAuthentication()) {
            Logger.i(TAG, "summaryBytextWithSplit-not Authentication-")
            callback?.onError(1002, "Not Authentication")
            return
        }
        val checkFeature = TcFeatureManager.getInstance().checkFeature("feature_ai_summary")
        if (!checkFeature.isAllowed) {
            callback?.onError(checkFeature.code, checkFeature.message)
            return
        }
        HttpRequestManager.getInstance().summaryByTextWithSplit(text, callback)
    }

    /**
     * Cancels the split request that HttpRequestManager is running.
     */
    override fun cancelSplitRequest() {
        HttpRequestManager.getInstance().cancelRequest()
    }

    /**
     * Only the recorder is stopped here. The websocket request is stopped from the recorder
     * callback's onStop.
     */
    override fun stopRecoder() {
        Logger.i(TAG, "stop record asr...")
        if (audioRecorder != null) {
            audioRecorder!!.stopRecording()
        }
    }

    /**
     * Auth info is fetched asynchronously, and the request is built and posted only after it
     * loads. Every outcome reaches textToSpeechCallback: -1002 for auth, -1001 for network errors,
     * -1003 for an empty body, or the raw response string.
     */
    override fun textToSpeech(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        textToSpeechCallback: ITextToSpeechCallback?
    ) {
        if (!SdkHolder.getInstance().getClientApi().hasAuthentication()) {
            Logger.i(TAG, "textToSpeech-not Authentication-")
            textToSpeechCallback?.onError(-1002, "Not Authentication")
            return
        }

        val callback: IAuthInfoGetCallback = object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                val user = TextToSpeechRequestBean.User(AuthApiImpl.deviceName)
                // Encoding falls back to "pcm" when null, and 16000 is passed as the last Audio
                // argument.
                val audio = TextToSpeechRequestBean.Audio(voiceType, encoding?:"pcm", speedRatio, 16000)
                val request = TextToSpeechRequestBean.Request(reqId, text, "query")
                // The request object is serialized to a JSON string and then nested as a string
                // value under "RequestJson", so the body is JSON inside JSON.
                val requestJson = Gson().toJson(TextToSpeechRequestBean(user, audio, request))
                val jsonBody = Gson().toJson(mapOf("RequestJson" to requestJson))

                var url = "https://ainf.tis.cn-beijing.volces.com/starburst/ai/tts"
                // When CUSTOM_DOMAIN is set, it replaces the built-in scheme and host and the path
                // is kept.
                if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                    url = url.replace("https://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN)
                }

                // Adds the common auth headers from the loaded auth info, PPE headers when needed,
                // and the caller's companyId.
                OkHttpUtils.postString()
                    .url(url)
                    .addCommonHeaders(authInfoRes)
                    .addPpeHeadersIfNeeded()
                    .addHeader("companyId", companyId)   //客户id参数
                    .content(jsonBody)
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    .build()
                    .execute(object : Callback<Any>() {
                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            textToSpeechCallback?.onError(-1001, e?.message)
                        }

                        @Throws(IOException::class)
                        override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                            if (response?.body == null) return null
                            val rawJson = response.body!!.string()
                            if (TextUtils.isEmpty(rawJson)) return null
                            return rawJson
                        }

                        override fun onResponse(response: Any?, id: Int) {
                            if (response != null) {
                                if (textToSpeechCallback != null) {
                                    textToSpeechCallback.onResult(response.toString())
                                }
                            } else {
                                textToSpeechCallback?.onError(-1003, "response is null")
                            }
                        }
                    })
            }

            // Failure to load auth info is reported with the same -1002 code as a missing
            // authentication.
            override fun onLoadFailed() {
                textToSpeechCallback?.onError(-1002, "authentication error")
            }
        }
        AuthInfoManager.getAuthInfo(SdkHolder.getInstance().getContext(), callback)
    }

    /**
     * Stored on AsrWsRequest at class level, so it is shared by every instance rather than tied to
     * the current session.
     */
    override fun setTtsSampleRate(ttsSampleRate: Int) {
        AsrWsRequest.ttsSampleRate = ttsSampleRate
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        AsrWsRequest.ttsSpeed = ttsSpeed
    }

    /**
     * A request to enable is turned into false when the speaker-separation feature is not allowed.
     * Disabling always goes through.
     */
    override fun enableSpeakerSeparate(enableSpeakerSeparate: Boolean) {
        if (enableSpeakerSeparate && !TcFeatureManager.getInstance()
                .checkFeature("feature_speaker_separate").isAllowed) {
            AsrWsRequest.enableSpeakerSeparate = false
        } else {
            AsrWsRequest.enableSpeakerSeparate = enableSpeakerSeparate
        }
    }

    /**
     * When simultaneous interpretation is not allowed, llmTranslate is forced to true whatever the
     * argument. Example: canSim is false and the argument is false, which still stores true.
     */
    override fun setLlmTranslate(llmTranslate: Boolean) {
        val canSim = TcFeatureManager.getInstance()
            .checkFeature("feature_simultaneous_interpretation").isAllowed
        AsrWsRequest.llmTranslate = if (!canSim) true else llmTranslate
    }


    /**
     * Joins the entries with no separator, so ["a", "b"] gives "ab" and an empty list gives "".
     */
    private fun textResultTogether(textList: List<String>): String {
        val sb = StringBuilder()
        for (text in textList) {
            sb.append(text)
        }
        return sb.toString()
    }


    /**
     * Joins the translation entries with no separator, the same way as textResultTogether.
     */
    private fun translateResultTogether(translateResult: List<String>): String {
        val sb = StringBuilder()
        for (translate in translateResult) {
            sb.append(translate)
        }
        return sb.toString()
    }
}
