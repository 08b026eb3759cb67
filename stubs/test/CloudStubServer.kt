/*
 * Stand-in for the SDK's cloud service and its object store (not the real service), for the tests
 * and the README example. It serves on localhost; point NetworkConstants.CUSTOM_DOMAIN at url.
 * Devices, tokens, uploaded files and file tasks live in memory.
 *
 *   POST /starburst/auth/device/register  {productKey, deviceName, timestamp, signMethod, sign}
 *        -> {productKey, deviceName, deviceSecret}: a fresh secret. It keeps no product secrets,
 *        so it does not check a registration's sign.
 *   POST /starburst/auth/device/token     same body, signed with the device secret
 *        -> {token, expireTime, appId}; 401 if the device is unknown or the sign is wrong.
 * The rest need signed headers (appId, token, productKey, deviceName, timestamp, sign = hmacsha256
 * keyed by the device secret), else 401:
 *   GET  /starburst/ai/tos/sign           -> an upload policy for keys under "audio/<deviceName>/",
 *        signed by the server and valid for expireMinute minutes.
 *   POST /                                 multipart upload with that policy -> 204, or 403.
 *   POST /tis/ai/audio/device/asr/byfile/create[/simple]  {fileId | text, summary, ...} -> {taskId}
 *   POST /tis/ai/audio/device/asr/byfile/query[/simple]   {taskId} -> the task as a FileTaskResult:
 *        code 2001 on its first query, then 200 with its text, one piece per sentence and, if asked
 *        for, the first sentence as summary; code 4004 for an unknown task. It recognises no
 *        speech: the text of an uploaded audio file's task is empty.
 *   WS   /starburst/ai/tts/bidirection    binary frames (4-byte header, header size in words in the
 *        low nibble of byte 0, JSON payload after the header): START_SESSION -> SESSION_STARTED,
 *        each TASK_REQUEST -> its audio as one binary frame and a TASK_RESULT, FINISH_SESSION ->
 *        SESSION_FINISHED. It synthesises no speech: the audio is 16-bit 24 kHz PCM silence,
 *        80 ms a character.
 *   WS   /tis/ai/ws/audio/device/voicechat and /voiceclone: see VoiceStub.
 * Built on OkHttp's MockWebServer, which serves the HTTP and WebSocket endpoints on one port.
 */
package stubs

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CloudStubServer : AutoCloseable {
    private class Task(val text: String, val summary: Boolean, var queries: Int = 0)

    private val serverKey = UUID.randomUUID().toString()
    private val secrets = ConcurrentHashMap<String, String>()   // productKey/deviceName -> secret
    private val tokens = ConcurrentHashMap<String, String>()    // token -> productKey/deviceName
    private val tasks = ConcurrentHashMap<String, Task>()
    val objects = ConcurrentHashMap<String, ByteArray>()          // uploaded files by key
    private val server = MockWebServer()
    private val voice = VoiceStub()

    val url: String get() = server.url("/").toString().removeSuffix("/")

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestUrl!!.encodedPath == "/starburst/ai/tts/bidirection") {
                    return if (signedByDevice(request)) MockResponse().withWebSocketUpgrade(TtsSession())
                    else MockResponse().setResponseCode(401)
                }
                val voiceSession = mapOf(VoiceStub.CHAT to voice::chat, VoiceStub.CLONE to voice::clone)[request.requestUrl!!.encodedPath]
                if (voiceSession != null) return if (signedByDevice(request)) MockResponse().withWebSocketUpgrade(voiceSession()) else MockResponse().setResponseCode(401)
                val (status, body) = try {
                    handle(request.requestUrl!!.encodedPath, request, request.body.readByteArray())
                } catch (e: Exception) {
                    400 to JSONObject().put("msg", e.toString())
                }
                return if (status == 204) MockResponse().setResponseCode(204)
                else MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
            }
        }
        server.start()
    }

    private fun createTask(text: String, summary: Boolean = true): String =
        UUID.randomUUID().toString().also { tasks[it] = Task(text, summary) }

    private fun handle(path: String, ex: RecordedRequest, raw: ByteArray): Pair<Int, JSONObject> {
        val req by lazy { JSONObject(raw.decodeToString()) }
        when (path) {
            "/starburst/auth/device/register" -> {
                val secret = UUID.randomUUID().toString().replace("-", "")
                secrets[req.getString("productKey") + "/" + req.getString("deviceName")] = secret
                return 200 to JSONObject().put("productKey", req.getString("productKey"))
                    .put("deviceName", req.getString("deviceName")).put("deviceSecret", secret)
            }
            "/starburst/auth/device/token" -> {
                val device = req.getString("productKey") + "/" + req.getString("deviceName")
                val secret = secrets[device] ?: return 401 to JSONObject().put("msg", "unknown device")
                val method = "Hmac" + req.getString("signMethod").substring(4).uppercase()
                val content = "productKey=${req.getString("productKey")}&deviceName=${req.getString("deviceName")}" +
                    "&timestamp=${req.getString("timestamp")}"
                if (hmac(method, secret, content) != req.getString("sign")) return 401 to JSONObject().put("msg", "bad sign")
                val token = UUID.randomUUID().toString()
                tokens[token] = device
                return 200 to JSONObject().put("token", token).put("appId", "app-" + device.hashCode().toUInt())
                    .put("expireTime", System.currentTimeMillis() + 24 * 3600 * 1000L)
            }
            "/" -> return upload(ex, raw)
        }
        if (!signedByDevice(ex)) return 401 to JSONObject().put("msg", "bad token or sign")
        if (path == "/starburst/ai/tos/sign") {
            val minutes = ex.requestUrl!!.queryParameter("expireMinute")!!.toLong()
            val prefix = "audio/" + ex.getHeader("deviceName") + "/"
            val policy = Base64.getEncoder().encodeToString(JSONObject().put("keyPrefix", prefix)
                .put("expiration", System.currentTimeMillis() + minutes * 60_000).toString().toByteArray())
            return 200 to JSONObject().put("host", url.removePrefix("http://")).put("path", prefix).put("policy", policy)
                .put("algorithm", "HMAC-SHA256").put("credential", ex.getHeader("appId"))
                .put("date", System.currentTimeMillis().toString())
                .put("signature", hmac("HmacSHA256", serverKey, policy))
        }
        if (path.startsWith("/tis/ai/audio/device/asr/byfile/create")) {
            val text = if (req.has("fileId")) {
                if (!objects.containsKey(req.getString("fileId"))) return 404 to JSONObject().put("msg", "no such file")
                ""
            } else req.getString("text")
            return 200 to JSONObject().put("taskId", createTask(text, req.optBoolean("summary")))
        }
        if (!path.startsWith("/tis/ai/audio/device/asr/byfile/query")) return 404 to JSONObject().put("msg", "no such path")
        val taskId = req.getString("taskId")
        val task = tasks[taskId] ?: return 200 to JSONObject().put("code", 4004).put("msg", "task not found").put("taskId", taskId)
        if (task.queries++ == 0) return 200 to JSONObject().put("code", 2001).put("msg", "processing").put("taskId", taskId)
        val sentences = task.text.split(Regex("(?<=[.!?。！？])\\s*")).filter { it.isNotBlank() }
        val pieces = JSONArray()
        var start = 0L
        for (s in sentences) {
            val end = start + 80L * s.length   // 80 ms a character
            pieces.put(JSONObject().put("text", s).put("start_time", start).put("end_time", end)
                .put("additions", JSONObject().put("speaker", 1)))
            start = end
        }
        return 200 to JSONObject().put("code", 200).put("msg", "success").put("taskId", taskId)
            .put("requestId", UUID.randomUUID().toString()).put("text", task.text)
            .put("summary", if (task.summary) sentences.firstOrNull() ?: "" else "").put("pieces", pieces)
    }

    /** Stores the file of a multipart upload under its key if the policy is the server's, unexpired and covers the key. */
    private fun upload(ex: RecordedRequest, raw: ByteArray): Pair<Int, JSONObject> {
        val boundary = "--" + ex.getHeader("Content-Type")!!.substringAfter("boundary=")
        val fields = HashMap<String, String>()
        var file = ""
        for (part in String(raw, Charsets.ISO_8859_1).split(boundary)) {
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            if (head.contains("filename=")) file = value else fields[name] = value
        }
        val policy = fields["policy"] ?: ""
        if (hmac("HmacSHA256", serverKey, policy) != fields["x-tos-signature"]) return 403 to JSONObject().put("msg", "bad signature")
        val rules = JSONObject(String(Base64.getDecoder().decode(policy)))
        val key = fields["key"] ?: ""
        if (rules.getLong("expiration") < System.currentTimeMillis() || !key.startsWith(rules.getString("keyPrefix"))) {
            return 403 to JSONObject().put("msg", "policy does not allow $key")
        }
        objects[key] = file.toByteArray(Charsets.ISO_8859_1)
        return 204 to JSONObject()
    }

    private fun signedByDevice(ex: RecordedRequest): Boolean {
        fun h(name: String) = ex.getHeader(name)
        val device = tokens[h("token")] ?: return false
        if (device != h("productKey") + "/" + h("deviceName")) return false
        val content = "appId=${h("appId")}&token=${h("token")}&productKey=${h("productKey")}" +
            "&deviceName=${h("deviceName")}&timestamp=${h("timestamp")}"
        return hmac("HmacSHA256", secrets.getValue(device), content) == h("sign")
    }

    private class TtsSession : WebSocketListener() {
        private var reqId = ""

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = bytes.toByteArray()
            val payload = frame.copyOfRange((frame[0].toInt() and 0x0F) * 4, frame.size).decodeToString()
            if (payload.isEmpty()) return   // StartConnection
            val req = JSONObject(payload)
            val params = req.optJSONObject("req_params") ?: JSONObject()
            when (req.getString("event")) {
                "START_SESSION" -> {
                    reqId = params.getString("req_id")
                    webSocket.send(JSONObject().put("event", "SESSION_STARTED").put("req_id", reqId).toString())
                }
                "TASK_REQUEST" -> {
                    val text = params.getString("text")
                    webSocket.send(ByteArray(2 * 24 * 80 * text.length).toByteString())
                    webSocket.send(JSONObject().put("event", "TASK_RESULT").put("req_id", reqId)
                        .put("task_id", params.getString("task_id")).put("text", text).toString())
                }
                "FINISH_SESSION" -> webSocket.send(JSONObject().put("event", "SESSION_FINISHED").put("req_id", reqId).toString())
            }
        }
    }

    private fun hmac(algorithm: String, key: String, content: String): String {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key.toByteArray(), algorithm))
        return mac.doFinal(content.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    override fun close() = server.shutdown()
}
