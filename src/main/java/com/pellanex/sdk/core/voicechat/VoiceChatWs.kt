/*
 * The voice chat websocket client, one shared connection (DeviceWebSocket). A dialog is a "start"
 * (its id, audio format and codec, Opus sizes, request type, TTS speed and speaker), "data" (Base64
 * audio) and "payload" (the tagged TEXT / IMAGE bytes) messages, then "stop"; "interrupt", "text"
 * requests and "speakers" go beside it. Replies, by "type", go to every added IVoiceChatCallback:
 * asr, response, tts_sample_rate, speech (Base64 audio), intent, state and error; "speakers"
 * answers the last getSpeakerList.
 */
package com.pellanex.sdk.core.voicechat

import android.util.Base64
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.network.DeviceWebSocket
import com.pellanex.sdk.req.VcSpeaker
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * One shared socket for all voice chat callers; getInstance is the only way to obtain it.
 */
class VoiceChatWs private constructor() : DeviceWebSocket("/tis/ai/ws/audio/device/voicechat", "VoiceChatWs") {
  /**
   * A copy-on-write list lets replies be delivered while callers add or remove callbacks on other
   * threads; addIfAbsent means a callback added twice still hears each reply once.
   */
  private val callbacks = CopyOnWriteArrayList<IVoiceChatCallback>()
  /**
   * Set by start and stamped on every later stop, interrupt, text and start message; it keeps the
   * last value after stop and is 0 before any start.
   */
  @Volatile
  private var dialogId = 0
  /**
   * Makes stop send at most one "stop" per start; release also clears it.
   */
  @Volatile
  private var started = false
  /**
   * ttsSpeed and speaker are read each time voice builds a message, so a change applies from the
   * next start or text request.
   */
  @Volatile
  private var ttsSpeed = 1.0f
  @Volatile
  private var speaker: VcSpeaker? = null
  @Volatile
  private var speakerListCallback: ISpeakerListCallback? = null

  fun addVoiceChatCallback(callback: IVoiceChatCallback) {
    callbacks.addIfAbsent(callback)
  }

  fun removeVoiceChatCallback(callback: IVoiceChatCallback) {
    callbacks.remove(callback)
  }

  fun setTtsSpeed(ttsSpeed: Float) {
    this.ttsSpeed = ttsSpeed
  }

  fun setVcSpeaker(speaker: VcSpeaker?) {
    this.speaker = speaker
  }

  /**
   * If the socket is not yet open, send queues this message and opens the socket, so start alone
   * is enough to connect.
   */
  fun start(dialogId: Int, format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int, requestType: String) {
    this.dialogId = dialogId
    started = true
    send(voice("start").put("format", format).put("codec", codec)
      .put("opusInputPackageSize", opusInputPackageSize).put("opusOutputPackageSize", opusOutputPackageSize)
      .put("requestType", requestType))
  }

  /**
   * NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
   */
  fun data(data: ByteArray) {
    send(JSONObject().put("type", "data").put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
  }

  fun firePayloadData(data: ByteArray) {
    send(JSONObject().put("type", "payload").put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
  }

  /** Ends the open dialog; does nothing when none is open. */
  fun stop() {
    if (!started) return
    started = false
    send(JSONObject().put("type", "stop").put("dialogId", dialogId))
  }

  fun interrupt() {
    send(JSONObject().put("type", "interrupt").put("dialogId", dialogId))
  }

  fun requestByText(query: String?, isNeedTts: Boolean) {
    send(voice("text").put("query", query).put("tts", isNeedTts))
  }

  /**
   * Only one speaker request is tracked: a second call before the answer replaces the first
   * callback, which then hears nothing.
   */
  fun getSpeakerList(callback: ISpeakerListCallback?) {
    speakerListCallback = callback
    send(JSONObject().put("type", "speakers"))
  }

  override fun release() {
    started = false
    super.release()
  }

  /**
   * With no speaker set, put with a null value leaves the "speaker" key out of the message.
   */
  private fun voice(type: String) = JSONObject().put("type", type).put("dialogId", dialogId)
    .put("ttsSpeed", ttsSpeed.toDouble()).put("speaker", speaker?.speakerId)

  override fun onOpened() {
    callbacks.forEach { it.onOpen() }
  }

  override fun onReply(json: JSONObject) {
    // optInt gives 0 when a reply carries no dialogId.
    val id = json.optInt("dialogId")
    when (json.optString("type")) {
      "asr" -> callbacks.forEach { it.onAsr(id, json.optBoolean("finished"), json.optString("text")) }
      "response" -> callbacks.forEach { it.onResponse(id, json.optBoolean("finished"), json.optString("text")) }
      "tts_sample_rate" -> callbacks.forEach { it.onTtsSampleRate(id, json.optInt("sampleRate")) }
      "speech" -> {
        val audio = Base64.decode(json.optString("data"), Base64.NO_WRAP)
        callbacks.forEach { it.onSpeech(json.optInt("index"), id, json.optInt("sampleRate"), audio) }
      }
      "intent" -> {
        val slots = json.optJSONObject("slots")
        // slots is null when the reply has no slots object; each slot value is read as a string.
        val intent = VoiceChatIntent(json.optString("intent"), slots?.keys()?.asSequence()?.associateWith { slots.optString(it) })
        callbacks.forEach { it.onIntent(intent, id, json.toString()) }
      }
      "state" -> callbacks.forEach { it.onStateChange(id, json.optString("state")) }
      "error" -> callbacks.forEach { it.onError(json.optInt("code"), json.optString("msg")) }
      "speakers" -> {
        val list = json.optJSONArray("speakers")
        // A missing array gives an empty list; a speaker without speakerId makes getString throw,
        // which the base class catches and logs, so the callback is neither called nor cleared.
        val speakers = (0 until (list?.length() ?: 0)).map {
          val s = list!!.getJSONObject(it)
          VcSpeaker(s.getString("speakerId"), s.optString("name"))
        }
        speakerListCallback?.onSpeakerList(speakers)
        speakerListCallback = null
      }
    }
  }

  /**
   * A connection error reaches every voice chat callback and also ends a pending speaker request.
   */
  override fun onConnectError(code: Int, msg: String) {
    callbacks.forEach { it.onError(code, msg) }
    speakerListCallback?.onError(code, msg)
    speakerListCallback = null
  }

  companion object {
    @Volatile
    private var instance: VoiceChatWs? = null

    @JvmStatic
    fun getInstance(): VoiceChatWs {
      // Double-checked locking: the volatile field lets later calls skip the lock once the
      // instance exists.
      return instance ?: synchronized(this) {
        instance ?: VoiceChatWs().also { instance = it }
      }
    }
  }
}
