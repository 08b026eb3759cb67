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
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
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
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, body) = try {
                handle(ex.requestURI.path, ex, ex.requestBody.readBytes())
            } catch (e: Exception) {
                400 to JSONObject().put("msg", e.toString())
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            if (status == 204) ex.sendResponseHeaders(204, -1) else ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { if (status != 204) it.write(bytes) }
        }
        server.start()
    }

    private fun createTask(text: String, summary: Boolean = true): String =
        UUID.randomUUID().toString().also { tasks[it] = Task(text, summary) }

    private fun handle(path: String, ex: HttpExchange, raw: ByteArray): Pair<Int, JSONObject> {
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
            val minutes = ex.requestURI.query.substringAfter("expireMinute=").substringBefore("&").toLong()
            val prefix = "audio/" + ex.requestHeaders.getFirst("deviceName") + "/"
            val policy = Base64.getEncoder().encodeToString(JSONObject().put("keyPrefix", prefix)
                .put("expiration", System.currentTimeMillis() + minutes * 60_000).toString().toByteArray())
            return 200 to JSONObject().put("host", url.removePrefix("http://")).put("path", prefix).put("policy", policy)
                .put("algorithm", "HMAC-SHA256").put("credential", ex.requestHeaders.getFirst("appId"))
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
    private fun upload(ex: HttpExchange, raw: ByteArray): Pair<Int, JSONObject> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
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

    private fun signedByDevice(ex: HttpExchange): Boolean {
        val h = ex.requestHeaders
        val device = tokens[h.getFirst("token")] ?: return false
        if (device != h.getFirst("productKey") + "/" + h.getFirst("deviceName")) return false
        val content = "appId=${h.getFirst("appId")}&token=${h.getFirst("token")}&productKey=${h.getFirst("productKey")}" +
            "&deviceName=${h.getFirst("deviceName")}&timestamp=${h.getFirst("timestamp")}"
        return hmac("HmacSHA256", secrets.getValue(device), content) == h.getFirst("sign")
    }

    private fun hmac(algorithm: String, key: String, content: String): String {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key.toByteArray(), algorithm))
        return mac.doFinal(content.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    override fun close() = server.stop(0)
}
