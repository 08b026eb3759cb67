/*
 * Stand-in for the cloud's voice chat and voice clone websockets (not the real service), served by
 * CloudStubServer behind the device's signed headers. It recognises no speech and composes no
 * replies; every answer is computed from what it received. JSON messages, by "type":
 *   WS /tis/ai/ws/audio/device/voicechat
 *      start opens a dialog; data (Base64 audio) and payload ("TEXT"+4 flag bytes+text, or
 *      "IMAGE"+3 flag bytes+image+"IMAGEEND") add to it; stop answers it: asr "<n> bytes of audio"
 *      when audio came, response "echo: " + the texts (else the asr text) + " [image <n> bytes]"
 *      per image, tts_sample_rate 16000 and one speech chunk of 16-bit 16 kHz silence, 40 ms a
 *      character of the response divided by the ttsSpeed. text answers its query the same way
 *      (speech only when tts is asked for). interrupt answers state "interrupted"; speakers lists
 *      the voices cloned on this server. data, payload or stop with no open dialog answer error
 *      6201, an unknown type error 6400.
 *   WS /tis/ai/ws/audio/device/voiceclone
 *      start (with the text read), data, stop: result with speaker id "clone-" + the recording's
 *      CRC-32, or error 6301 when less than one second (32000 bytes) of 16 kHz audio came.
 */
package stubs

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32

class VoiceStub {
    private val clones = CopyOnWriteArrayList<JSONObject>()

    private abstract class Session : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        fun bytes(m: JSONObject): ByteArray = Base64.getDecoder().decode(m.getString("data"))

        fun WebSocket.reply(type: String, dialogId: Int = 0) = JSONObject().put("type", type).put("dialogId", dialogId)

        fun WebSocket.send(json: JSONObject) = send(json.toString())
    }

    fun chat(): WebSocketListener = object : Session() {
        private var dialog: JSONObject? = null
        private var audio = 0
        private val texts = ArrayList<String>()
        private val images = ArrayList<Int>()

        override fun onMessage(webSocket: WebSocket, text: String): Unit = with(webSocket) {
            val m = JSONObject(text)
            val type = m.getString("type")
            if (type in listOf("data", "payload", "stop") && dialog == null) {
                send(reply("error").put("code", 6201).put("msg", "$type without an open dialog"))
                return
            }
            when (type) {
                "start" -> {
                    dialog = m
                    audio = 0
                    texts.clear()
                    images.clear()
                }
                "data" -> audio += bytes(m).size
                "payload" -> {
                    val b = bytes(m)
                    if (String(b, 0, 4) == "TEXT") texts.add(String(b, 8, b.size - 8))
                    else images.add(b.size - 16)
                }
                "stop" -> {
                    val asr = if (audio > 0) "$audio bytes of audio" else null
                    answer(dialog!!, asr, if (texts.isEmpty()) asr.orEmpty() else texts.joinToString(" "), true)
                    dialog = null
                    images.clear()
                }
                "text" -> answer(m, null, m.optString("query"), m.getBoolean("tts"))
                "interrupt" -> send(reply("state", m.getInt("dialogId")).put("state", "interrupted"))
                "speakers" -> send(reply("speakers").put("speakers", JSONArray(clones)))
                else -> send(reply("error").put("code", 6400).put("msg", "unknown type $type"))
            }
        }

        private fun WebSocket.answer(d: JSONObject, asr: String?, query: String, tts: Boolean) {
            val id = d.getInt("dialogId")
            if (asr != null) send(reply("asr", id).put("finished", true).put("text", asr))
            val response = "echo: $query" + images.joinToString("") { " [image $it bytes]" }
            send(reply("response", id).put("finished", true).put("text", response))
            if (!tts) return
            send(reply("tts_sample_rate", id).put("sampleRate", 16000))
            val size = (2 * 16 * 40 * response.length / d.optDouble("ttsSpeed", 1.0)).toInt() / 2 * 2
            send(reply("speech", id).put("index", 0).put("sampleRate", 16000)
                .put("data", Base64.getEncoder().encodeToString(ByteArray(size))))
        }
    }

    fun clone(): WebSocketListener = object : Session() {
        private val recording = ByteArrayOutputStream()

        override fun onMessage(webSocket: WebSocket, text: String): Unit = with(webSocket) {
            val m = JSONObject(text)
            when (m.getString("type")) {
                "start" -> recording.reset()
                "data" -> recording.write(bytes(m))
                "stop" -> if (recording.size() < 32000) {
                    send(reply("error").put("code", 6301).put("msg", "recording too short: ${recording.size()} bytes"))
                } else {
                    val crc = CRC32().apply { update(recording.toByteArray()) }.value
                    val speaker = JSONObject().put("speakerId", "clone-%08x".format(crc))
                        .put("name", "clone of ${recording.size() / 32000} s")
                    clones.add(speaker)
                    send(JSONObject(speaker.toString()).put("type", "result"))
                }.also { recording.reset() }
            }
        }
    }

    companion object {
        const val CHAT = "/tis/ai/ws/audio/device/voicechat"
        const val CLONE = "/tis/ai/ws/audio/device/voiceclone"
    }
}
