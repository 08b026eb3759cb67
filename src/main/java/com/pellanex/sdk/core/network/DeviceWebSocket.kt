/*
 * One websocket to the cloud under the device's signed headers (appId, token, productKey,
 * deviceName, timestamp, sign, signMethod, then CommonHeaders, as the ASR and TTS sockets send
 * them), at path on NetworkConstants.CUSTOM_DOMAIN or the default cloud host. Messages are JSON;
 * those sent before the socket is open wait in a queue that onOpen flushes, and sending with no
 * socket opens one. Replies go to onReply; a refused or broken connection drops the queue and goes
 * to onConnectError (-1002 without auth info, -1001 for the socket).
 */
package com.pellanex.sdk.core.network

import bm.CommonHeaders
import bm.Logger
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.resp.AuthInfoRes
import java.util.LinkedList
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

abstract class DeviceWebSocket(private val path: String, private val tag: String) {
    private val lock = Any()
    private val pending = LinkedList<String>()
    private var ws: WebSocket? = null
    private var connecting = false
    @Volatile
    private var open = false
    private var authInfo: AuthInfoRes? = null

    protected open fun onOpened() {}
    protected abstract fun onReply(json: JSONObject)
    protected abstract fun onConnectError(code: Int, msg: String)

    fun isOpen(): Boolean = open

    /** Opens the socket unless it is open or opening; auth info is loaded first. */
    fun ensureInitialized() {
        synchronized(lock) {
            if (ws != null || connecting) return
            connecting = true
        }
        AuthInfoManager.getAuthInfo(SdkHolder.getInstance().getContext(), object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                if (authInfoRes == null) onLoadFailed() else connect(authInfoRes)
            }

            override fun onLoadFailed() {
                synchronized(lock) {
                    connecting = false
                    pending.clear()
                }
                onConnectError(-1002, "authentication error")
            }
        })
    }

    private fun connect(auth: AuthInfoRes) {
        authInfo = auth
        val url = NetworkConstants.CUSTOM_DOMAIN.ifEmpty { "wss://ainf.tis.cn-beijing.volces.com" } + path
        Logger.i(tag, "connect $url")
        val builder = Request.Builder().url(url)
            .addHeader("appId", auth.getAppId())
            .addHeader("token", auth.getToken())
            .addHeader("productKey", auth.getProductKey())
            .addHeader("deviceName", auth.getDeviceName())
            .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
            .addHeader("sign", auth.getBusinessSign())
            .addHeader("signMethod", "hmacsha256")
        CommonHeaders.headers?.forEach { (key, value) -> builder.addHeader(key, value) }
        // Under the lock, so a failure reported at once waits until ws is set and then clears it.
        synchronized(lock) {
            ws = OkHttpUtils.getInstance().okHttpClient.newWebSocket(builder.build(), listener)
            connecting = false
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                ws = webSocket
                open = true
                while (pending.isNotEmpty()) webSocket.send(pending.poll()!!)
            }
            onOpened()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Logger.i(tag, "onMessage ${text.take(200)}")
            try {
                onReply(JSONObject(text))
            } catch (e: org.json.JSONException) {
                Logger.i(tag, "bad reply: ${e.message}")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.i(tag, "onFailure ${t.message} ${response?.code}")
            if (!drop(webSocket)) return
            AuthInfoManager.handleUnauthorized(SdkHolder.getInstance().getContext(), authInfo, t, response)
            onConnectError(-1001, t.message ?: "ws failure")
        }
    }

    /** Forgets webSocket and the queue if it is the current socket; false for an old one. */
    private fun drop(webSocket: WebSocket): Boolean = synchronized(lock) {
        if (ws !== webSocket) return false
        ws = null
        open = false
        pending.clear()
        true
    }

    protected fun send(json: JSONObject) {
        val msg = json.toString()
        synchronized(lock) {
            if (open) {
                ws?.send(msg)
                return
            }
            pending.add(msg)
        }
        ensureInitialized()
    }

    open fun release() {
        synchronized(lock) {
            ws?.close(1000, "release")
            ws = null
            open = false
            pending.clear()
        }
    }
}
