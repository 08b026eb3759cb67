/*
 * Drives a voice chat session: recorder audio is held in a small cache until voice activity
 * starts, then streamed to VoiceChatWs under a new dialog id, and the dialog is stopped when
 * speech ends. Text and image requests go through the same VoiceChatWs dialog as tagged payloads.
 * State changes are serialized through a main-looper Handler that handles MSG_STOP, MSG_END and a
 * 10-second idle timeout. The timeout is cancelled by incoming audio, ASR, responses and speech,
 * and re-armed after TTS playback ends. Feature flags read on each startVoiceChat decide
 * multi-turn, interruption and vision behaviour.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import bm.Logger
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.core.feature.TcFeatureManager
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import com.pellanex.sdk.core.voicechat.VoiceChatWs
import com.pellanex.sdk.req.VcSpeaker
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic

/**
 * Singleton obtained through getInstance; keeps only the application context.
 */
class VoiceChatManager private constructor(private val appContext: Context) : IVoiceChatManager {

  /**
   * Incremented just before every VoiceChatWs.start, so each dialog gets a new id; also reported
   * with the "over" state.
   */
  private var dialogId: Int = 0
  /**
   * Request type passed to VoiceChatWs.start; only "start" or "multi_start" are assigned here.
   */
  private var dialogRequestType: String = DIALOG_REQUEST_TYPE_START
  /**
   * True once a dialog has been started on VoiceChatWs; while false, recorder audio goes to the
   * pre-VAD cache instead of the socket.
   */
  private var isAsrStarted: Boolean = false
  /**
   * Recomputed in startVoiceChat; when false, the recorder is stopped after the first end of
   * speech.
   */
  @Volatile
  private var isMultiTurnEnabled: Boolean = true
  /**
   * When false, voice activity detected during TTS playback does not open a new dialog.
   */
  @Volatile
  private var isInterruptEnabled: Boolean = true
  // Value set through setMultiTurnEnabled. If null, multi-turn follows the feature flag alone.
  @Volatile
  private var multiTurnOverride: Boolean? = null
  @Volatile
  private var isVisionChatEnabled: Boolean = true
  /**
   * Set by audioPlayStart and cleared by audioPlayEnd; read by the VAD listener.
   */
  @Volatile
  private var isTtsPlaying: Boolean = false
  /**
   * Set by prepareUploadImage and cleared after fireImageData sends the image; while true,
   * MSG_STOP is deferred instead of stopping the dialog.
   */
  private var isWaitCurrentImageSend: Boolean = false
  /**
   * Copy-on-write, so notifyError and notifyStateChange can iterate while callbacks are added or
   * removed.
   */
  private val voiceChatCallbacks = CopyOnWriteArrayList<IVoiceChatCallback>()
  /**
   * Bounded cache of audio chunks captured before voice activity; guarded by synchronizing on
   * itself.
   */
  private val preVadCacheBuffer = ArrayDeque<ByteArray>(PRE_VAD_AUDIO_CACHE_SIZE)

  override fun useDefaultDialogType() {
    dialogRequestType = DIALOG_REQUEST_TYPE_START
    DebugLogger.appendAndLog(StringBuilder("useDefaultDialogType -> "), dialogRequestType, "VoiceChatManager")
  }

  /**
   * Multi-modal requests are used only when feature_vision_chat is allowed; otherwise it falls
   * back to the plain start type.
   */
  override fun useMultiModalDialogType() {
    isVisionChatEnabled = TcFeatureManager.getInstance()
      .checkFeature("feature_vision_chat")
      .isAllowed
    dialogRequestType = if (isVisionChatEnabled) DIALOG_REQUEST_TYPE_MULTI_START else DIALOG_REQUEST_TYPE_START
    Logger.i(
      "VoiceChatManager",
      "useMultiModalDialogType -> $dialogRequestType (visionEnabled=$isVisionChatEnabled)"
    )
  }

  /**
   * Passed to startRecording; wires the audio and VAD listeners once the recorder has started and
   * removes them when it stops.
   */
  private val voiceChatRecorderStateListener = object : IBaseAudioRecorder.RecorderStateListener {
    private val audioListener = object : BaseAudioRecorder.AudioDataFiredListener {
      override fun onAudioDataFired(data: ByteArray) {
        // While a dialog is open, each chunk is streamed and the idle timeout is pushed 10 seconds
        // further out.
        if (isAsrStarted) {
          VoiceChatWs.getInstance().data(data)
          // 仍有音频数据：取消已排队的空闲超时
          mHandler.removeMessages(MSG_IDLE_TIMEOUT)
          // 重新设置超时时间，10秒
          mHandler.sendEmptyMessageDelayed(MSG_IDLE_TIMEOUT, 10000)
        } else {
          // Keeps at most 24 chunks: when the 25th arrives, the oldest is dropped, so the cache
          // holds the most recent audio before speech.
          synchronized(preVadCacheBuffer) {
            if (preVadCacheBuffer.size >= PRE_VAD_AUDIO_CACHE_SIZE) {
              preVadCacheBuffer.removeFirst()
            }
            // Keep a copy of the bytes rather than the caller's buffer.
            preVadCacheBuffer.addLast(Arrays.copyOf(data, data.size))
          }
        }
      }
    }

    override fun onStarted(format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int) {
      Logger.i("VoiceChatManager", "VoiceChatManager startVoiceChat onStarted")
      // The recorder format, codec and Opus sizes received here are captured by the VAD listener
      // and reused for every dialog started in this recording.
      SdkHolder.getInstance().getAudioRecorder()?.addOnAudioDataFiredListener(audioListener)
      SdkHolder.getInstance().getAudioRecorder()?.setOnVadStateChangeListener(object : BaseAudioRecorder.VadStateChangeListener {
        override fun onVadStateChange(isVadStarted: Boolean) {
          Logger.i("VoiceChatManager", "onVadStateChange isVadStarted -> $isVadStarted, "+
                  " isAsrStarted -> $isAsrStarted, preVadCacheBuffer.isNotEmpty() -> " + preVadCacheBuffer.isNotEmpty())
          if (isVadStarted) {
            // Without interrupt permission, speech picked up while TTS plays is ignored so it does
            // not open a dialog over the reply.
            if (!isInterruptEnabled && isTtsPlaying) {
              Logger.i("VoiceChatManager", "VAD suppressed while TTS playing (feature_interrupt_chat=false)")
              return
            }
            // The dialog is started before the cached chunks are flushed, so the buffered lead-in
            // audio reaches the socket under the new dialog id ahead of the live audio.
            if (!isAsrStarted) {
              dialogId++
              VoiceChatWs.getInstance().start(
                dialogId,
                format,
                codec,
                opusInputPackageSize,
                opusOutputPackageSize,
                dialogRequestType
              )
              synchronized(preVadCacheBuffer) {
                while (preVadCacheBuffer.isNotEmpty()) {
                  VoiceChatWs.getInstance().data(preVadCacheBuffer.removeFirst())
                }
              }
              isAsrStarted = true
            }
          } else if (isAsrStarted) {
            mHandler.sendEmptyMessage(MSG_STOP)
            if (!isMultiTurnEnabled) {
              try {
                // In single-turn mode, the VAD listener is detached before the recorder is stopped
                // so no further VAD events start another dialog.
                SdkHolder.getInstance().getAudioRecorder()?.setOnVadStateChangeListener(null)
                SdkHolder.getInstance().getAudioRecorder()?.stopRecording()
              } catch (_: Throwable) {
                // ignore
              }
            }
          }
        }
      })
    }

    override fun onStopped() {
      SdkHolder.getInstance().getAudioRecorder()?.removeOnAudioDataFiredListener(audioListener)
      SdkHolder.getInstance().getAudioRecorder()?.setOnVadStateChangeListener(null)
    }

    override fun onFileSaved(path: String) {
      Logger.i("VoiceChatManager", "onFileSaved: $path")
    }

    // Only the audio listener is removed here; the error is reported to every registered callback
    // with code 1000.
    override fun onError(message: String) {
      SdkHolder.getInstance().getAudioRecorder()?.removeOnAudioDataFiredListener(audioListener)
      DebugLogger.logWithPrefix("(startVoiceChat)error start: ", message, "VoiceChatManager")
      notifyError(1000, "audioRecoder error： $message")
    }
  }

  /**
   * Registered on VoiceChatWs by startVoiceChat; its job here is cancelling the idle timeout on
   * server activity and ending the session on errors.
   */
  private val localVoiceChatCallback = object : IVoiceChatCallback {
    override fun onError(code: Int, msg: String?) {
      when (code) {
        // Errors with these two codes leave the session running.
        6400, 6201 -> {
        }

        else -> {
          // Any other error stops recording and clears pending idle and end messages, so exactly
          // one MSG_END performs the shutdown.
          SdkHolder.getInstance().getAudioRecorder()?.stopRecording()
          mHandler.removeMessages(MSG_IDLE_TIMEOUT)
          mHandler.removeMessages(MSG_END)
          // 交给 MSG_END 统一收尾
          val endMessage = Message.obtain()
          endMessage.obj = "onError"
          endMessage.what = MSG_END
          mHandler.sendMessage(endMessage)
        }
      }
    }

    override fun onIntent(intent: VoiceChatIntent?, dialogId: Int, rawMessage: String?) {

    }

    override fun onAsr(id: Int, finished: Boolean, text: String?) {
      // 收到识别结果，取消空闲超时
      mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    }

    override fun onAudioFileSave(path: String?) {

    }

    override fun onOpen() {

    }

    override fun onStateChange(state: String?) {

    }

    override fun onResponse(id: Int, finished: Boolean, text: String?) {
      // 收到应答，取消空闲超时
      mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    }

    override fun onSpeech(index: Int, diaId: Int, sampleRate: Int, data: ByteArray?) {
      // 收到 TTS 音频 -> 取消空闲超时
      mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    }

    override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {

    }
  }

  /**
   * Forwards each Bluetooth device request to VoiceChatBtDataManager with the caller's dialog id.
   */
  private val bluetoothDeviceController = object : IVoiceChatManager.IBluetoothDeviceController {
    override fun startVoiceChat() {
      VoiceChatBtDataManager.getInstance().startVoiceChat()
    }

    override fun stopVoiceChat(dialogId: Int) {
      VoiceChatBtDataManager.getInstance().stopVoiceChat(dialogId)
    }

    override fun syncPlayTtsToDevice(dialogId: Int) {
      VoiceChatBtDataManager.getInstance().startPlayAudio(dialogId)
    }

    override fun syncStopPlayTtsToDevice(dialogId: Int) {
      VoiceChatBtDataManager.getInstance().stopPlayAudio(dialogId)
    }
  }

  override fun getBluetoothDeviceHandler(): IVoiceChatManager.IBluetoothDeviceController {
    return bluetoothDeviceController
  }

  /**
   * Unregisters the client callbacks from VoiceChatWs before clearing the local list, resets the
   * session flags, drops every pending Handler message, then releases the socket.
   */
  fun release() {
    for (listener in voiceChatCallbacks) {
      VoiceChatWs.getInstance().removeVoiceChatCallback(listener)
    }
    voiceChatCallbacks.clear()
    isAsrStarted = false
    isWaitCurrentImageSend = false
    dialogRequestType = DIALOG_REQUEST_TYPE_START
    synchronized(preVadCacheBuffer) { preVadCacheBuffer.clear() }
    mHandler.removeCallbacksAndMessages(null)
    VoiceChatWs.getInstance().removeVoiceChatCallback(localVoiceChatCallback)
    VoiceChatWs.getInstance().release()
  }

  override fun recognizeImageByText(query: String, bytes: ByteArray) {
    recognizeImageByText(query, bytes, false)
  }

  /**
   * With isNeedFinishSession, any running dialog is stopped first; the text is sent before the
   * image within one dialog, followed by MSG_STOP and, if requested, MSG_END.
   */
  override fun recognizeImageByText(query: String, bytes: ByteArray, isNeedFinishSession: Boolean) {
    if (isAsrStarted && isNeedFinishSession) {
      stopVoiceChat()
      isAsrStarted = false
    }
    VoiceChatWs.getInstance().ensureInitialized()
    fireTextData(query)
    fireImageData(bytes)
    mHandler.sendEmptyMessage(MSG_STOP)
    if (isNeedFinishSession) {
      val endMessage = Message.obtain()
      endMessage.obj = "recognizeImageByText"
      endMessage.what = MSG_END
      mHandler.sendMessage(endMessage)
    }
  }

  /**
   * Lazy so it is created on first use; every message runs on the main thread, which orders stop
   * and end handling.
   */
  private val mHandler: Handler by lazy {
    Handler(Looper.getMainLooper()) { msg ->
      when (msg.what) {
        MSG_STOP -> {
          Logger.i("VoiceChatManager", "mHandler -> MSG_STOP isSendingImage ->$isWaitCurrentImageSend")
          // Example: if prepareUploadImage was called and an ASR dialog is open, the stop is
          // retried every 1000 ms until fireImageData clears the flag. If no dialog is open, the
          // message is simply dropped.
          if (!isWaitCurrentImageSend) {
            isAsrStarted = false
            VoiceChatWs.getInstance().stop()
          } else if (isAsrStarted) {
            mHandler.sendEmptyMessageDelayed(MSG_STOP, 1000)
          }
        }

        // Both messages end the session the same way: the recorder is stopped, its listeners are
        // cleared, the "over" state is reported and the ASR flag is reset.
        MSG_END, MSG_IDLE_TIMEOUT -> {
          val content = msg.obj
          val type = if (msg.what == MSG_IDLE_TIMEOUT) "MSG_IDLE_TIMEOUT" else "MSG_END"
          Logger.i("VoiceChatManager", "Received from Sender: $content, what = $type")
          SdkHolder.getInstance().getAudioRecorder()?.stopRecording()
          SdkHolder.getInstance().getAudioRecorder()?.clearListeners()
          // 会话结束：通知状态 over
          notifyStateChange(dialogId, "over")
          isAsrStarted = false
        }
      }
      // Returning true marks the message as handled.
      true
    }
  }

  /**
   * A callback already in the list is removed from VoiceChatWs and added again, so the local list
   * never holds it twice.
   */
  override fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback) {
    if (voiceChatCallbacks.contains(voiceChatCallback)) {
      VoiceChatWs.getInstance().removeVoiceChatCallback(voiceChatCallback)
    } else {
      voiceChatCallbacks.add(voiceChatCallback)
    }
    VoiceChatWs.getInstance().addVoiceChatCallback(voiceChatCallback)
  }

  override fun removeVoiceChatCallback(voiceChatCallback: IVoiceChatCallback) {
    voiceChatCallbacks.remove(voiceChatCallback)
    VoiceChatWs.getInstance().removeVoiceChatCallback(voiceChatCallback)
  }

  /**
   * Multi-turn resolves as follows: flag denied gives false; flag allowed with no override gives
   * true; flag allowed with an override uses that override.
   */
  override fun startVoiceChat() {
    isMultiTurnEnabled = if (TcFeatureManager.getInstance().checkFeature("feature_multi_turn_chat").isAllowed) {
      multiTurnOverride ?: true
    } else {
      false
    }
    isInterruptEnabled = TcFeatureManager.getInstance().checkFeature("feature_interrupt_chat").isAllowed
    isVisionChatEnabled = TcFeatureManager.getInstance().checkFeature("feature_vision_chat").isAllowed
    // A multi_start type left over from useMultiModalDialogType is reset when vision is no longer
    // allowed.
    if (!isVisionChatEnabled) {
      dialogRequestType = DIALOG_REQUEST_TYPE_START
    }

    // 非多轮模式下让录音器以 PCM 文件回调
    try {
      val recorder = SdkHolder.getInstance().getAudioRecorder()
      // Only StarburstAudioRecorder supports the PCM-file preference, which is requested in
      // single-turn mode.
      if (recorder is StarburstAudioRecorder) {
        recorder.setPreferPcmFileCallback(!isMultiTurnEnabled)
      }
    } catch (_: Throwable) {
      // ignore
    }

    // The checks run in order: authentication (-1002), then recorder presence (1000), then a
    // running dialog (1001).
    if (!SdkHolder.getInstance().getAuthManager().hasAuthentication()) {
      Logger.i("VoiceChatManager", "startVoiceChat: 未鉴权")
      notifyError(-1002, "未鉴权，请先鉴权")
    } else if (SdkHolder.getInstance().getAudioRecorder() == null) {
      Logger.i("VoiceChatManager", "startVoiceChat: AudioRecoder 为空")
      notifyError(1000, "AudioRecoder 为空，请先初始化")
    } else if (!isAsrStarted) {
      // Re-registered on every start, so the callback is back in place after release() has removed
      // it.
      VoiceChatWs.getInstance().removeVoiceChatCallback(localVoiceChatCallback)
      VoiceChatWs.getInstance().addVoiceChatCallback(localVoiceChatCallback)
      if (VoiceChatWs.getInstance().isOpen() == false) {
        // 连接未打开时先初始化
        VoiceChatWs.getInstance().ensureInitialized()
      }
      // Recording starts here, but streaming waits for onStarted and the first VAD start.
      SdkHolder.getInstance().getAudioRecorder()?.startRecording(voiceChatRecorderStateListener,"conversation")
    } else {
      Logger.i("VoiceChatManager", "VoiceChatWs is starting...")
      notifyError(1001, "VoiceChat is starting")
    }
  }

  /**
   * Delivers to every callback registered through setVoiceChatCallback.
   */
  private fun notifyError(code: Int, message: String) {
    voiceChatCallbacks.forEach {
      it.onError(code, message)
    }
  }

  private fun notifyStateChange(dialogId: Int, state: String) {
    voiceChatCallbacks.forEach {
      it.onStateChange(dialogId, state)
    }
  }

  /**
   * Stops the socket right away, then queues MSG_END so the recorder teardown and the "over"
   * notice happen on the main thread.
   */
  override fun stopVoiceChat() {
    stop()
    Logger.i("VoiceChatManager", "stopVoiceChat")
    val endMessage = Message.obtain()
    endMessage.obj = "stopVoiceChat"
    endMessage.what = MSG_END
    mHandler.sendMessage(endMessage)
  }

  /**
   * Leaves isAsrStarted and the recorder untouched; only the idle timeout and the socket dialog
   * are affected.
   */
  override fun stop() {
    Logger.i("VoiceChatManager", "stop")
    // 取消已排队的空闲超时
    mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    VoiceChatWs.getInstance().stop()
  }

  override fun interrupt() {
    Logger.i("VoiceChatManager", "interrupt")
    mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    VoiceChatWs.getInstance().interrupt()
  }

  override fun setTtsSpeed(ttsSpeed: Float) {
    VoiceChatWs.getInstance().setTtsSpeed(ttsSpeed)
  }

  override fun setVcSpeaker(speaker: VcSpeaker?) {
    VoiceChatWs.getInstance().setVcSpeaker(speaker)
  }

  /**
   * The override is kept for later startVoiceChat calls but takes effect there only while
   * feature_multi_turn_chat is allowed.
   */
  override fun setMultiTurnEnabled(enabled: Boolean) {
    multiTurnOverride = enabled
    isMultiTurnEnabled = enabled && TcFeatureManager.getInstance().checkFeature("feature_multi_turn_chat").isAllowed
    Logger.i("VoiceChatManager", "setMultiTurnEnabled -> $enabled")
  }

  override fun audioPlayStart() {
    Logger.i("VoiceChatManager", "audioPlayStart")
    isTtsPlaying = true
    mHandler.removeMessages(MSG_IDLE_TIMEOUT)
  }

  /**
   * Arms a single 10-second idle timeout; if nothing arrives before it fires, the session ends
   * through the MSG_END path.
   */
  override fun audioPlayEnd() {
    Logger.i("VoiceChatManager", "audioPlayEnd")
    isTtsPlaying = false
    // 只保留最后一次空闲超时调度
    mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    val msg = Message.obtain()
    msg.obj = "audioPlayEnd"
    msg.what = MSG_IDLE_TIMEOUT
    mHandler.sendMessageDelayed(msg, 10000)
  }

  /**
   * Opens a raw-format dialog if none is open, so an image can be sent without prior speech.
   */
  override fun fireImageData(bytes: ByteArray) {
    if (!isAsrStarted) {
      isAsrStarted = true
      dialogId++
      VoiceChatWs.getInstance().start(
        dialogId,
        "raw",
        "raw",
        0,
        0,
        dialogRequestType
      )
    }
    val imageData: ByteArray = prepareImageDataForUpload(bytes)
    Logger.i("VoiceChatManager", "start send image data")
    VoiceChatWs.getInstance().firePayloadData(imageData)
    // Clearing the flag lets the next MSG_STOP stop the dialog instead of re-queuing itself.
    isWaitCurrentImageSend = false
    Logger.i("VoiceChatManager", "start send image end")
  }

  /**
   * Must be called before fireImageData so that a MSG_STOP arriving in between is deferred.
   */
  override fun prepareUploadImage() {
    Logger.i("VoiceChatManager", "prepareUploadImage")
    isWaitCurrentImageSend = true
  }

  override fun requestByText(query: String?, isNeedTts: Boolean) {
    VoiceChatWs.getInstance().requestByText(query, isNeedTts)
  }

  override fun getVcSpeakerList(iSpeakerListCallback: ISpeakerListCallback?) {
    VoiceChatWs.getInstance().getSpeakerList(iSpeakerListCallback)
  }

  /**
   * 文字输入时触发一个简单的数据发送
   */
  private fun fireTextData(text: String) {
    // Like fireImageData, opens a raw dialog with zero Opus sizes when none is running.
    if (!isAsrStarted) {
      isAsrStarted = true
      dialogId++
      VoiceChatWs.getInstance().start(
        dialogId,
        "raw",
        "raw",
        0,
        0,
        dialogRequestType
      )
    }
    val textData = prepareTextDataForUpload(text.toByteArray())
    Logger.i("VoiceChatManager", "start send text: $text data")
    VoiceChatWs.getInstance().firePayloadData(textData)
    Logger.i("VoiceChatManager", "start send text:" + text + " end")
  }

  /**
   * Layout: "IMAGE" (5 bytes), 3 flag bytes, the image, then "IMAGEEND" (8 bytes); a 100-byte
   * image becomes 116 bytes.
   */
  private fun prepareImageDataForUpload(imgData: ByteArray): ByteArray {
    val format = "IMAGE".toByteArray()
    val flag = byteArrayOf(0x01, 0x01, 0)
    val endFlag = "IMAGEEND".toByteArray()

    var result = format
    result = result + flag
    result = result + imgData
    result = result + endFlag

    return result
  }

  /**
   * Layout: "TEXT" (4 bytes), 4 zero bytes, then the UTF-8 text; "hi" becomes 10 bytes.
   */
  private fun prepareTextDataForUpload(textData: ByteArray): ByteArray {
    val format = "TEXT".toByteArray()
    val flag = byteArrayOf(0x00, 0x00, 0x00, 0x00)

    var result = format
    result = result + flag
    result = result + textData
    return result
  }

  companion object {

    @Volatile
    private var instance: VoiceChatManager? = null
    private const val TAG = "VoiceChatManager"
    /**
     * The message codes used as Handler "what" values; MSG_END and MSG_IDLE_TIMEOUT share one
     * handling branch.
     */
    private const val MSG_STOP = 103
    private const val MSG_END = 104
    private const val MSG_PLAY_AUDIO = 105
    private const val MSG_IDLE_TIMEOUT = 106
    private const val PRE_VAD_AUDIO_CACHE_SIZE = 24
    private const val DIALOG_REQUEST_TYPE_START = "start"
    private const val DIALOG_REQUEST_TYPE_MULTI_START = "multi_start"

    /**
     * Double-checked locking over the volatile instance; the first caller's application context is
     * kept for the process lifetime.
     */
    @JvmStatic
    fun getInstance(context: Context): VoiceChatManager {
      return instance ?: synchronized(this) {
        instance ?: VoiceChatManager(context.applicationContext).also { instance = it }
      }
    }
  }
}
