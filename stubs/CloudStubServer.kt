/*
 * Stand-in for the SDK's cloud service (not the real service), for the tests and the README
 * example. It serves on localhost; point NetworkConstants.CUSTOM_DOMAIN at url. Devices, tokens and
 * file tasks live in memory.
 *
 *   POST /starburst/auth/device/register  {productKey, deviceName, timestamp, signMethod, sign}
 *        -> {productKey, deviceName, deviceSecret}: a fresh secret. It keeps no product secrets,
 *        so it does not check a registration's sign.
 *   POST /starburst/auth/device/token     same body, signed with the device secret
 *        -> {token, expireTime, appId}; 401 if the device is unknown or the sign is wrong.
 *   POST /tis/ai/audio/device/asr/byfile/query[/simple]  {taskId}, with signed headers (appId,
 *        token, productKey, deviceName, timestamp, sign = hmacsha256 keyed by the device secret)
 *        -> the task as a FileTaskResult: code 2001 on its first query, then 200 with its text,
 *        one piece per sentence and the first sentence as summary; code 4004 for an unknown task;
 *        401 for a bad token or sign.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CloudStubServer : AutoCloseable {
    private class Task(val text: String, var queries: Int = 0)

    private val secrets = ConcurrentHashMap<String, String>()   // productKey/deviceName -> secret
    private val tokens = ConcurrentHashMap<String, String>()    // token -> productKey/deviceName
    private val tasks = ConcurrentHashMap<String, Task>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, body) = try {
                handle(ex.requestURI.path, ex, JSONObject(ex.requestBody.readBytes().decodeToString()))
            } catch (e: Exception) {
                400 to JSONObject().put("msg", e.toString())
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Adds a task whose result is the given text, as the create endpoint of the service would. */
    fun createTask(text: String): String = UUID.randomUUID().toString().also { tasks[it] = Task(text) }

    private fun handle(path: String, ex: HttpExchange, req: JSONObject): Pair<Int, JSONObject> {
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
        }
        if (!signedByDevice(ex)) return 401 to JSONObject().put("msg", "bad token or sign")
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
            .put("summary", sentences.firstOrNull() ?: "").put("pieces", pieces)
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
