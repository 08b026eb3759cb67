/*
 * Stand-in for the cloud's speech endpoints (not the real service), served through
 * CloudStubServer; all need the device-signed headers, else 401. It recognises no speech and
 * synthesises no voice: every answer is made from what it was sent.
 *   WS   /tis/ai/ws/audio/device/asr  JSON text frames. "start" is kept; with tts it answers code
 *        600001 with its ttsSampleRate and "16bit". Each "data" answers code 200 with textResult
 *        "<n> bytes" (n = audio bytes in it, definite), with speakerSeparate a speaker whose
 *        fingerprint is the audio's hash, with translate a translateResult "<targetLanguage>: <n>
 *        bytes", and with tts too a ttsResult of 16-bit silence, 80 ms a character of that text.
 *        "stop" answers the total bytes as the last package.
 *   POST /starburst/ai/tts             the RequestJson body -> {reqid, code 3000, data}: Base64
 *        16-bit silence at audio.rate, 80 ms a character of request.text; 400 without companyId.
 *   POST /tis/ai/text/device/translate|travel/extract|summary  {text, ...} -> {code, msg, result}:
 *        translate echoes "<targetLanguage>: <text>", extract keeps the sentences with a digit,
 *        summary the first sentence; code 400 for an empty or blank text.
 */
package stubs

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

object SpeechStubs {
    /** The response for a speech path, or null for the other paths. */
    fun dispatch(request: RecordedRequest, signed: () -> Boolean): MockResponse? {
        val path = request.requestUrl!!.encodedPath
        if (path != "/tis/ai/ws/audio/device/asr" && path != "/starburst/ai/tts" && !path.startsWith("/tis/ai/text/device/")) return null
        if (!signed()) return MockResponse().setResponseCode(401)
        if (path == "/tis/ai/ws/audio/device/asr") return MockResponse().withWebSocketUpgrade(AsrSession())
        val req = JSONObject(request.body.readUtf8())
        val body = if (path == "/starburst/ai/tts") {
            if (request.getHeader("companyId").isNullOrEmpty()) return MockResponse().setResponseCode(400)
            val tts = JSONObject(req.getString("RequestJson"))
            val text = tts.getJSONObject("request").getString("text")
            JSONObject().put("reqid", tts.getJSONObject("request").getString("reqid")).put("code", 3000)
                .put("data", Base64.getEncoder().encodeToString(silence(tts.getJSONObject("audio").getInt("rate"), text)))
        } else textJob(path, req.optString("text"), req.optString("targetLanguage"))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun textJob(path: String, text: String, targetLanguage: String): JSONObject {
        if (text.isBlank()) return JSONObject().put("code", 400).put("msg", "text is empty")
        val sentences = text.split(Regex("(?<=[.!?。！？])\\s*")).filter { it.isNotBlank() }
        val result = when (path.removePrefix("/tis/ai/text/device/")) {
            "translate" -> "$targetLanguage: $text"
            "travel/extract" -> sentences.filter { s -> s.any { it.isDigit() } }.joinToString(" ")
            else -> sentences.first()
        }
        return JSONObject().put("code", 200).put("msg", "success").put("result", result)
    }

    private fun silence(sampleRate: Int, text: String) = ByteArray(2 * sampleRate / 1000 * 80 * text.length)

    private class AsrSession : WebSocketListener() {
        private val requestId = UUID.randomUUID().toString()
        private var start = JSONObject()
        private var received = 0
        private var segment = 0

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            val reply = JSONObject().put("code", 200).put("requestId", requestId)
            when (msg.getString("type")) {
                "start" -> {
                    start = msg
                    if (!msg.optBoolean("tts")) return
                    reply.put("code", 600001).put("playAudioSampleRate", msg.getInt("ttsSampleRate")).put("playAudioBit", "16bit")
                }
                "data" -> {
                    val audio = Base64.getDecoder().decode(msg.getString("data"))
                    received += audio.size
                    segment++
                    reply.put("textResult", "${audio.size} bytes").put("isDefinite", true)
                    if (start.optBoolean("speakerSeparate")) {
                        reply.put("speakerResult", JSONArray().put(JSONObject().put("definiteIndex", segment)
                            .put("featureFingerprint", audio.contentHashCode().toString(16))))
                    }
                    if (start.optBoolean("translate")) {
                        val translated = "${start.optString("targetLanguage")}: ${audio.size} bytes"
                        reply.put("translateResult", JSONObject().put("text", translated).put("isDefinite", true))
                        if (start.optBoolean("tts")) {
                            reply.put("ttsResult", JSONObject().put("translateIndex", segment).put("streamPiece",
                                Base64.getEncoder().encodeToString(silence(start.getInt("ttsSampleRate"), translated))))
                        }
                    }
                }
                "stop" -> reply.put("textResult", "$received bytes").put("isDefinite", true).put("isLastPackage", true)
                else -> reply.put("code", 400).put("msg", "unknown type")
            }
            webSocket.send(reply.toString())
        }
    }
}
