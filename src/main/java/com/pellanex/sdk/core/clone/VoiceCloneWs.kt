/*
 * The voice clone websocket client (DeviceWebSocket): "start" with the text the user reads aloud,
 * "data" messages with the recording (Base64), then "stop" from finishSend. The cloud answers
 * "result" with the new speaker, or "error"; both, and connection errors, go to the callback.
 */
package com.pellanex.sdk.core.clone

import android.util.Base64
import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.core.network.DeviceWebSocket
import com.pellanex.sdk.req.VcSpeaker
import org.json.JSONObject

class VoiceCloneWs private constructor() : DeviceWebSocket("/tis/ai/ws/audio/device/voiceclone", "VoiceCloneWs") {
    @Volatile
    private var iVoiceCloneCallback: IVoiceCloneCallback? = null

    fun getCloneText(): String = CLONE_TEXT

    fun setiVoiceCloneCallback(callback: IVoiceCloneCallback) {
        iVoiceCloneCallback = callback
    }

    fun start() {
        send(JSONObject().put("type", "start").put("text", CLONE_TEXT))
    }

    fun data(data: ByteArray) {
        send(JSONObject().put("type", "data").put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
    }

    fun finishSend() {
        send(JSONObject().put("type", "stop"))
    }

    override fun onReply(json: JSONObject) {
        when (json.optString("type")) {
            "result" -> iVoiceCloneCallback?.onSuccess(VcSpeaker(json.getString("speakerId"), json.optString("name")))
            "error" -> iVoiceCloneCallback?.onError(json.optInt("code"), json.optString("msg"))
        }
    }

    override fun onConnectError(code: Int, msg: String) {
        iVoiceCloneCallback?.onError(code, msg)
    }

    companion object {
        private const val CLONE_TEXT =
            "The morning was bright and calm, so I took the long road by the river and read my book under an old tree."

        @Volatile
        private var instance: VoiceCloneWs? = null

        @JvmStatic
        fun getInstance(): VoiceCloneWs {
            return instance ?: synchronized(this) {
                instance ?: VoiceCloneWs().also { instance = it }
            }
        }
    }
}
