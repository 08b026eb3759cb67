/*
 * Streams text-to-speech over one shared WebSocket, one session at a time. textToSpeechByWsStream
 * checks auth and input, records the session in instance fields, loads auth info, then calls
 * ensureWsConnected, which sends START_SESSION at once on an open socket and queues it while a new one opens. Messages
 * sent while the socket is closed wait in pendingMessages. onOpen sends a start-connection frame
 * and then drains that queue. A SESSION_STARTED event from the server starts the text pages and
 * FINISH_SESSION. Binary frames go to the callback as audio chunks. The isFinished flag makes
 * onCompleted fire at most once per session, whether it ends by finishing, error, failure or
 * close.
 */
package com.pellanex.sdk.core.tts

import android.util.Base64
import android.util.Log
import bm.CommonHeaders
import bm.Logger
import com.google.gson.Gson
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Singleton: the private constructor forces every caller through getInstance, so all callers share
 * the socket and the session fields.
 */
class TextToSpeechWs private constructor() {

    companion object {
        private const val TAG = "TextToSpeechWs"

        @Volatile private var cachedInstance: TextToSpeechWs? = null

        fun getInstance(): TextToSpeechWs {
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: TextToSpeechWs().also { cachedInstance = it }
            }
        }
    }

    /**
     * Set both from the newWebSocket return value and again in onOpen. It is cleared on failure,
     * on close and in close(), so a null value makes the next ensureWsConnected build a new
     * connection.
     */
    private var ws: WebSocket? = null
    /**
     * Rebuilt on each new connection attempt from the global client.
     */
    private var client: OkHttpClient? = null
    /**
     * Guards creation and clearing of ws, so a connect and a close/failure cannot interleave their
     * writes to it.
     */
    private val wsLock = Any()
    /**
     * The socket that close() gave up on. Its late callbacks still end the session it served,
     * until the next session starts and clears this.
     */
    private var closedWs: WebSocket? = null

    // 连接状态
    private var isOpen: Boolean = false

    
    // 当前会话的回调与会话参数
    private var streamCallback: ITextToSpeechStreamCallback? = null
    /**
     * Used as the reqId in callbacks when a server message has no req_id, and as the prefix of
     * each page's task_id.
     */
    private var currentReqId: String? = null
    /**
     * Reset to false at the start of each session. Every path that calls onCompleted first checks
     * it and sets it, so completion is reported once.
     */
    private var isFinished: Boolean = false
    // 会话预期的完整文本（用于在 SESSION_STARTED 后分段发送 TASK_REQUEST）
    private var pendingSessionText: String? = null

    /**
     * Written by textToSpeechByWsStream before ensureWsConnected reads it. It is also passed to
     * handleUnauthorized on failure.
     */
    private var authInfo: AuthInfoRes? = null

    // 用于串行化发送请求，保证消息顺序一致
    private val sendLock = Any()

    // 在会话建立过程中缓存的待发送完整 JSON 消息
    private val pendingMessages: Queue<String> = LinkedList()

    /**
     * Result of ensureWsConnected: onSuccess once the socket is open or opening, onError when
     * auth info is missing.
     */
    interface InternalConnectCallback {
        fun onSuccess()
        fun onError(code: Int, msg: String?)
    }

    /**
     * TTS 服务端返回的文本消息结构（用于状态事件/错误）
     */
    data class TtsTextResp(
        val event: String? = null,
        val code: Int? = null,
        val message: String? = null,
        val req_id: String? = null
    )

    /** 确保火山 TTS WebSocket 已连接 */
    private fun ensureWsConnected(companyId: String, callback: InternalConnectCallback) {
        /**
         * The whole check-and-create runs under wsLock, so concurrent callers cannot both see ws
         * as null and each open a socket.
         */
        synchronized(wsLock) {
            if (ws != null && isOpen) {
                Logger.i(TAG, "ensureWsConnected: already connected")
                callback.onSuccess()
                return
            }

            // Local copy keeps the value stable for the rest of this block, even if another
            // session overwrites the field.
            val authInfo = authInfo
            if (authInfo == null) {
                callback.onError(-1002, "AuthInfo is null")
                return
            }

            // 基于全局 OkHttpClient 创建新的 client
            client = OkHttpUtils.getInstance().okHttpClient.newBuilder().build()

            // NetworkConstants.CUSTOM_DOMAIN, when set, replaces the scheme and host.
            val wsUrl = NetworkConstants.CUSTOM_DOMAIN.ifEmpty { "wss://ainf.tis.cn-beijing.volces.com" } + "/starburst/ai/tts/bidirection"
            Logger.i(TAG, "ensureWsConnected wsUrl => $wsUrl")
            // The fixed headers come first. OkHttp's addHeader appends rather than replaces, so a
            // CommonHeaders entry with the same name adds a second value.
            val request = Request.Builder()
                .url(wsUrl)
                .addHeader("companyId", companyId)
                .addHeader("appId", authInfo.getAppId())
                .addHeader("token", authInfo.getToken())
                .addHeader("productKey", authInfo.getProductKey())
                .addHeader("deviceName", authInfo.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", authInfo.getBusinessSign())
                .addHeader("signMethod", "hmacsha256")
                .also { b ->
                    Logger.i(
                        TAG,
                        "ensureWsConnected headers => companyId=${companyId}, appId=${authInfo.getAppId()}, productKey=${authInfo.getProductKey()}, deviceName=${authInfo.getDeviceName()}, timestamp=${AliAgentImpl.sGetSignTimestamp}, sign=***"
                    )
                    // Logged in full before being added. When CommonHeaders.headers is null, only
                    // the fixed headers are sent.
                    CommonHeaders.headers?.let {
                        Logger.i(
                            TAG,
                            "addHeader debug ==> " + Gson().toJson(it)
                        )
                        for ((key, value) in it) {
                            b.addHeader(key, value)
                            Logger.i(
                                TAG,
                                "addHeader ==> $key ==> $value"
                            )
                        }
                    }

                }
                .build()

            // The listener runs on OkHttp's socket threads, not the caller's thread. It reads the
            // current session fields, so events reach whatever callback the latest
            // textToSpeechByWsStream stored.
            ws = client?.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    ws = webSocket
                    isOpen = true
                    // 连接建立后先发送 StartConnection 帧

                    sendStartConnection()

                    // 在 StartConnection 之后刷新队列中堆积的消息
                    while (true) {
                        // Drains until poll returns null. Because isOpen is already true,
                        // sendJsonAsFullClientRequest sends each message instead of re-queuing it.
                        val msg = pendingMessages.poll() ?: break
                        sendJsonAsFullClientRequest(msg)
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    Logger.i(TAG, "TTS WebSocket onMessage text: $text")
                    // With no session callback, text events are dropped after logging.
                    val cb = streamCallback ?: return
                    try {
                        val resp = Gson().fromJson(text, TtsTextResp::class.java)
                        // Falls back to the session's reqId, then to an empty string. A missing
                        // code counts as 0 (success) and a missing event as empty.
                        val reqId = resp.req_id ?: currentReqId.orEmpty()
                        val code = resp.code ?: 0
                        val event = resp.event.orEmpty()

                        // Any non-zero code ends the session: the error is reported, then
                        // completion if it has not already been sent. The event is not dispatched.
                        if (code != 0) {
                            cb.onError(code, resp.message ?: "tts error")
                            if (!isFinished) {
                                isFinished = true
                                cb.onCompleted(reqId)
                            }
                            return
                        }

                        when (event) {
                            "SESSION_STARTED" -> {
                                // Reported to the caller before the pages are sent, so the caller
                                // sees SESSION_STARTED before any audio for this text.
                                cb.onStatus(reqId, "SESSION_STARTED", text)
                                // 会话开启后分段发送 TASK_REQUEST
                                sendTaskRequestsAfterSessionStarted()
                            }
                            "SESSION_FINISHED" -> {
                                cb.onStatus(reqId, "SESSION_FINISHED", text)
                                if (!isFinished) {
                                    isFinished = true
                                    cb.onCompleted(reqId)
                                }
                            }
                            "TASK_RESULT" -> {
                                cb.onStatus(reqId, "TASK_RESULT", text)
                            }
                            else -> {
                                // An empty or missing event is reported as "UNKNOWN"; every other
                                // event name passes through unchanged.
                                cb.onStatus(reqId, if (event.isNotEmpty()) event else "UNKNOWN", text)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.i( TAG, "TTS WebSocket parse text message error: ${e.message}")
                        // A JSON parse failure only reports an error. It does not mark the session
                        // finished.
                        cb.onError(-1005, "parse text message error: ${e.message}")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                    Logger.i(TAG, "TTS WebSocket onMessage binary, size=${bytes.size}");
                    // Logs the whole frame as Base64 before delivery, so large audio frames
                    // produce large log entries.
                    DebugLogger.concatAndLog("TTS WebSocket binary base64 => ",
                        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP),
                        TAG)
                    // Each binary frame is passed on whole as one chunk, with the last-chunk flag
                    // always false. Completion is signalled only through onCompleted.
                    val cb = streamCallback ?: return
                    val reqId = currentReqId.orEmpty()
                    try {
                        // 直接把服务端返回的原始二进制作为一块音频数据交给上层
                        cb.onAudioChunk(reqId, bytes.toByteArray(), false)
                    } catch (e: Exception) {
                        Logger.i( TAG, "TTS WebSocket binary message error: ${e.message}")
                        // Catches exceptions thrown by the caller's onAudioChunk and reports them
                        // as an error instead of letting them reach the socket thread.
                        cb.onError(-1006, "binary message error: ${e.message}")
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    DebugLogger.appendAndLog(
                        StringBuilder("TTS WebSocket onFailure: t=").append(t.javaClass.simpleName)
                            .append(", msg=").append(t.message).append(", respCode=")
                            .append(response?.code).append(", respMsg="),
                        response?.message,
                        TAG)
                        
                    if (response != null) {
                        Logger.i( TAG, "TTS WebSocket onFailure respHeaders=${response.headers}")
                        var bodyStr = ""
                        try {
                            // peekBody reads up to the given byte limit without consuming the
                            // response. Any read error is swallowed and an empty body is logged.
                            bodyStr = response.peekBody(Long.MAX_VALUE).string()
                        } catch (_: Exception) {}
                        DebugLogger.concatAndLog(
                            "TTS WebSocket onFailure respBody=",
                            bodyStr,
                            TAG
                        )
                    }

                    // A socket that close() gave up on no longer speaks for the session once a
                    // newer session has started. The check waits for ensureWsConnected to store ws.
                    synchronized(wsLock) { if (ws !== webSocket && closedWs !== webSocket) return }
                    isOpen = false
                    // Clearing ws makes the next ensureWsConnected reconnect. Messages queued for
                    // the failed session are dropped, so a later connection does not replay them.
                    synchronized(wsLock) { ws = null }
                    pendingMessages.clear()
                    AuthInfoManager.handleUnauthorized(SdkHolder.getInstance().getContext(), this@TextToSpeechWs.authInfo, t, response)
                    val cb = streamCallback
                    val reqId = currentReqId.orEmpty()
                    if (cb != null) {
                        cb.onError(-1001, t.message ?: "ws failure")
                    }
                    // The error is reported first and completion second, matching the order used
                    // for server error codes.
                    if (cb != null && !isFinished) {
                        isFinished = true
                        cb.onCompleted(reqId)
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Logger.i( TAG, "TTS WebSocket onClosing code=$code, reason=$reason")
                    synchronized(wsLock) { if (ws !== webSocket && closedWs !== webSocket) return }
                    // Marks the socket closed as soon as closing starts, so send() queues new
                    // messages from then on.
                    isOpen = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Logger.i( TAG, "TTS WebSocket onClosed code=$code, reason=$reason")
                    synchronized(wsLock) { if (ws !== webSocket && closedWs !== webSocket) return }
                    isOpen = false
                    synchronized(wsLock) { ws = null }
                    val cb = streamCallback
                    val reqId = currentReqId.orEmpty()
                    // A close that arrives before SESSION_FINISHED still completes the session,
                    // once.
                    if (cb != null && !isFinished) {
                        isFinished = true
                        cb.onCompleted(reqId)
                    }
                }
            })
            // START_SESSION is queued until onOpen flushes it.
            callback.onSuccess()
        }
    }

    /**
     * Serialised by sendLock so concurrent pages and control messages keep their order on the
     * wire. When the socket is not open the message is queued, and later flushed through
     * sendJsonAsFullClientRequest.
     */
    private fun send(msg: String) {
        synchronized(sendLock) {
            Logger.i( TAG, "TTS WebSocket try send msg => $msg")
            if (ws != null && isOpen) {

                // Frames the JSON using VolcTtsWsFrame.encodeJsonRequest; the queued path uses
                // VolcSpeechV1Protocol's encoder instead.
                val frame = VolcTtsWsFrame.encodeJsonRequest(msg)
                val sent = ws?.send(frame) ?: false
                if (!sent) {
                    Logger.i( TAG, "TTS WebSocket send failed")
                    // A failed send is reported but the message is not queued again.
                    streamCallback?.onError(-1004, "ws send failed")
                } else {
                    Logger.i( TAG, "TTS WebSocket send success")
                }

            } else {
                Logger.i( TAG, "TTS WebSocket not open, enqueue msg")
                pendingMessages.offer(msg)
            }
        }
    }

    private fun sendFinishSession() {
        // If deviceName is null, each message gets its own random uid.
        val deviceName = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()
        // The request carries an empty req_params object.
        val params = mapOf<String, Any?>()
        val payload = mapOf(
            "user" to mapOf<String, Any?>(
                "uid" to deviceName
            ),
            "namespace" to "BidirectionalTTS",
            "event" to "FINISH_SESSION",
            "req_params" to params
        )
        val json = Gson().toJson(payload)
        Logger.i( TAG, "sendFinishSession json => $json")
        send(json)
    }

    /**
     * Sends one queued JSON message. If the socket closed again before this runs, the message goes
     * back into the queue.
     */
    private fun sendJsonAsFullClientRequest(msg: String) {
        synchronized(sendLock) {
            if (ws == null || !isOpen) {
                // 尚未建立好连接，先放入队列，等 onOpen 再发送
                pendingMessages.offer(msg)
                return
            }
            val frame = VolcSpeechV1Protocol.encodeJsonFullClientRequest(msg)
            val sent = ws?.send(frame) ?: false
            if (!sent) {
                streamCallback?.onError(-1004, "ws send failed")
            }
        }
    }

    /**
     * 发送 StartConnection 帧（4 字节 header 后跟两个值为 0 的 int）
     */
    private fun sendStartConnection() {
        // 12 bytes: four header bytes, then two big-endian ints, both zero.
        val frame = ByteArray(12)

        val buf = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN)
        buf.put(0x13.toByte())
        buf.put(0x20.toByte())
        buf.put(0x00.toByte())
        buf.put(0x00.toByte())
        buf.putInt(0)
        buf.putInt(0)
        // Written directly, without sendLock or the queue. It does nothing if ws is null, and the
        // send result is ignored.
        ws?.send(ByteString.of(*frame))
    }

    /**
     * 发送 START_SESSION 请求，payload 为 JSON 字符串
     */
    internal fun sendStartSession(reqId: String, speedRatio: Float, voiceType: String, encoding: String?) {
        val deviceName = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()
        // Serialised separately below, so "additions" reaches the server as a JSON string inside
        // req_params, not as a nested object.
        val additions = mapOf("disable_markdown_filter" to false)
        // The format defaults to "mp3" when encoding is null. The sample rate is fixed at 24000
        // and timestamps are always requested.
        val audioParams = mapOf(
            "format" to (encoding ?: "mp3"),
            "sample_rate" to 24000,
            "enable_timestamp" to true
        )
        val reqParams = mapOf(
            "speaker" to voiceType,
            "audio_params" to audioParams,
            "additions" to Gson().toJson(additions),
            "speed_ratio" to speedRatio,
            "req_id" to reqId
        )
        val fullReq = mapOf(
            "user" to mapOf("uid" to deviceName),
            "namespace" to "BidirectionalTTS",
            "event" to "START_SESSION",
            "req_params" to reqParams
        )

        val json = Gson().toJson(fullReq)
        Logger.i( TAG, "sendStartSession json => $json")
        send(json)
    }

    /**
     * SESSION_STARTED 之后，对完整文本进行分页并依次发送 TASK_REQUEST，
     * 最后发送一次 FINISH_SESSION。
     */
    private fun sendTaskRequestsAfterSessionStarted() {
        // With no stored text it returns early, so neither pages nor FINISH_SESSION are sent.
        val fullText = pendingSessionText ?: return
        val deviceName = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()
        var serverReqId = currentReqId ?: UUID.randomUUID().toString()
        // 按照 200 个字符分页
        val pageSize = 200
        val chunks = ArrayList<String>()
        var i = 0
        // Splits into pages of at most 200 UTF-16 chars. For example, 450 chars gives [0,200),
        // [200,400) and [400,450) with task ids reqId-0, reqId-1 and reqId-2. A surrogate pair can
        // be split across two pages.
        while (i < fullText.length) {
            val end = (i + pageSize).coerceAtMost(fullText.length)
            chunks.add(fullText.substring(i, end))
            i = end
        }
        Logger.i( TAG, "sendTaskRequestsAfterSessionStarted, chunkCount=${chunks.size}")
        chunks.forEachIndexed { index, chunk ->
            val taskId = "$serverReqId-$index"
            val reqParams = mapOf(
                "text" to chunk,
                "task_id" to taskId
            )
            val payload = mapOf(
                "user" to mapOf("uid" to deviceName),
                "namespace" to "BidirectionalTTS",
                "event" to "TASK_REQUEST",
                "req_params" to reqParams
            )
            val json = Gson().toJson(payload)
            Logger.i( TAG, "sendTaskRequest index=$index, taskId=$taskId, json=$json")
            // Each page goes through send() under sendLock, so pages leave in index order,
            // followed by FINISH_SESSION.
            send(json)
        }
        // 通知服务端本轮输入结束
        sendFinishSession()
    }

    fun textToSpeechByWsStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        callback: ITextToSpeechStreamCallback
    ) {
        // Rejects the request before touching session state. An unauthenticated or empty-text call
        // therefore leaves any running session untouched.
        val sdk = SdkHolder.getInstance()
        if (!sdk.getAuthManager().hasAuthentication()) {
            callback.onError(-1002, "Not Authentication")
            return
        }
        if (text.isEmpty()) {
            callback.onError(-1003, "text is empty")
            return
        }

        // 记录当前会话状态
        synchronized(wsLock) {
            closedWs = null
            streamCallback = callback
            currentReqId = reqId
            isFinished = false
        }
        pendingSessionText = text

        // Auth info arrives asynchronously. The connection and START_SESSION happen only after it
        // loads, and errors on this path go straight to the caller's callback.
        AuthInfoManager.getAuthInfo(sdk.getContext(), object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                if (authInfoRes == null) {
                    callback.onError(-1002, "authentication error")
                    return
                }
                authInfo = authInfoRes
                DebugLogger.appendAndLog(
                    StringBuilder("textToSpeechByWsStream params => companyId=").append(companyId)
                        .append(", reqId=").append(reqId).append(", textLen=").append(text.length)
                        .append(", speedRatio=").append(speedRatio).append(", voiceType=").append(voiceType)
                        .append(", encoding="),
                    encoding,
                    TAG
                )
                ensureWsConnected(companyId, object : InternalConnectCallback {
                    override fun onSuccess() {
                        // 此刻只负责发送 StartSession，SESSION_STARTED 后再发送文本分页任务
                        sendStartSession(reqId, speedRatio, voiceType, encoding)
                    }

                    override fun onError(code: Int, msg: String?) {
                        callback.onError(code, msg ?: "ensureWsConnected error")
                    }
                })
            }

            override fun onLoadFailed() {
                callback.onError(-1002, "authentication error")
            }
        })
    }

    /**
     * 手动关闭 WebSocket。
     */
    fun close() {
        // ws and isOpen are cleared in finally, even if close throws, so the next session starts a
        // new connection. The later onClosed callback may still complete an unfinished session.
        synchronized(wsLock) {
            if (ws != null) {
                try {
                    Logger.i( TAG, "TTS WebSocket close()")
                    // Close code 1000 is the WebSocket normal-closure code.
                    ws?.close(1000, "normal close")
                } catch (e: Exception) {
                    Log.e(TAG, "TTS WebSocket close error: ${e.message}")
                } finally {
                    closedWs = ws
                    ws = null
                    isOpen = false
                }
            }
        }
    }
}
