/*
 * A client message of the speech-recognition websocket, serialised with Gson: "start" with the
 * session settings, "data" with Base64 audio, or "stop". Unset fields stay null and are left out.
 */
package com.pellanex.sdk.core.asr

import com.pellanex.sdk.req.OpusExtraInfo

class WsAsrReq {
    var type: String? = null
    var featureId: String? = null
    var translate: Boolean? = null
    var language: String? = null
    var targetLanguage: String? = null
    var tts: Boolean? = null
    var ttsType: String? = null
    var ttsAudioFormat: String? = null
    var ttsSpeaker: String? = null
    var ttsSpeed: Float? = null
    var ttsSampleRate: Int? = null
    var enableItn: Boolean? = null
    var enableTranslateImprove: Boolean? = null
    var speakerSeparate: Boolean? = null
    var llmTranslate: Boolean? = null
    var endWindowSize: Int? = null
    var codec: String? = null
    var format: String? = null
    var extraInfo: OpusExtraInfo? = null
    var data: String? = null
}
