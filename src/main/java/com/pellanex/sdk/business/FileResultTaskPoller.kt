/*
 * Polls a remote query endpoint every five seconds per task id and reports progress, success or
 * failure to one listener. addTask schedules pollTaskStatus on a single shared scheduler thread.
 * Each poll loads auth info, posts the task id as JSON with signed headers, parses the reply into
 * FileTaskResult and hands it to handleResult. Codes 2000 and 2001 leave the task scheduled, while
 * 200 or any other code cancels it before notifying. Two concurrent maps keyed by task id hold the
 * scheduled futures and the simple-query choice, so set the listener before adding tasks or their
 * results are dropped.
 */
package com.pellanex.sdk.business

import android.text.TextUtils
import bm.Logger
import com.google.gson.GsonBuilder
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 轮询管理器
 */
class FileResultTaskPoller {
    private val TAG = "FileResultTaskPoller"

    /**
     * All tasks share this one scheduler thread, so scheduled polls start one at a time on it.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * A key here means the task is being polled, and addTask uses it to reject a second
     * registration of the same id.
     */
    private val tasks = ConcurrentHashMap<String, ScheduledFuture<*>>()

    // 标记哪些任务使用简化查询
    private val simpleQueryTasks = ConcurrentHashMap<String, Boolean>()

    // 监听器
    private var listener: ITaskProcessStatusListener? = null

    /**
     * 处理轮询结果
     */
    private fun handleResult(taskId: String, result: FileTaskResult) {
        // Example: a body with code 2001 only reports progress and the next poll follows five
        // seconds later, while code 200 ends polling with onSuccess.
        when (result.code) {
            2000, 2001 -> {
                // 回调 正在处理中.
                listener?.onProcessing(taskId, result.code)
            }

            // Cancelling before notifying removes the id first, so a listener that calls addTask
            // for the same id inside onSuccess gets a fresh schedule and is not rejected as a
            // duplicate.
            200 -> {
                // 回调 成功
                cancelTask(taskId)
                listener?.onSuccess(taskId, result)
            }

            else -> {
                // 回调 失败
                cancelTask(taskId)
                // Every code other than 200, 2000 and 2001 counts as final, and its code and msg
                // are folded into the failure text.
                listener?.onFailure(taskId, "Error code: ${result.code}, msg: ${result.msg}")
            }
        }
    }

    private fun pollTaskStatus(taskId: String) {
        // Auth info is fetched again on every poll, and the request is built only once it has
        // loaded.
        AuthInfoManager.getAuthInfo(SdkHolder.getInstance().getAuthConfig(),
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                    val requestJson = JSONObject()
                    requestJson.put("taskId", taskId)

                    // 查询URL
                    var url =
                        "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/query"
                    // A missing entry, for example after cancelTask removed it, reads as null and
                    // falls back to the full query URL.
                    if (simpleQueryTasks[taskId] == true) {
                        url = "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/query/simple"
                    }

                    // Only the scheme and host prefix is swapped for the custom domain, so the
                    // query path is kept.
                    if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                        url = url.replace(
                            "https://ainf.tis.cn-beijing.volces.com",
                            NetworkConstants.CUSTOM_DOMAIN
                        )
                    }

                    OkHttpUtils
                        .postString()
                        .url(url)
                        .addHeader("appId", authInfoRes.appId)
                        .addHeader("token", authInfoRes.token)
                        .addHeader("productKey", authInfoRes.productKey)
                        .addHeader("deviceName", authInfoRes.deviceName)
                        .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                        .addHeader("sign", authInfoRes.businessSign)
                        .addHeader("signMethod", "hmacsha256")
                        .addPpeHeadersIfNeeded()
                        .content(requestJson.toString())
                        .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                        .build()
                        .execute(object : Callback<Any>() {
                            // The response is parsed and dispatched here, which is why onResponse
                            // is left empty.
                            override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                                if (response == null) {
                                    return null
                                }
                                // use closes the response once the body has been read, on every
                                // return path.
                                response.use {
                                    Logger.i(TAG, "Response for taskId $taskId: $it")
                                    if (!it.isSuccessful) {
                                        cancelTask(taskId)
                                        listener?.onFailure(taskId, "HTTP error: ${it.code}")
                                        return null
                                    }

                                    try {
                                        val json = it.body?.string() ?: ""
                                        // 简单直接的解析
                                        val gson =
                                            GsonBuilder().registerTypeAdapter(
                                                FileTaskResult.AudioPiece::class.java,
                                                FileTaskResult.AudioPiece.Deserializer()
                                            ).create()

                                        val result =
                                            gson.fromJson(json, FileTaskResult::class.java)
                                        handleResult(taskId, result)
                                    } catch (e: Exception) {
                                        cancelTask(taskId)
                                        listener?.onFailure(taskId, "Parse error: ${e.message}")
                                    }
                                }
                                return null
                            }

                            // A transport-level error ends polling for this task before the
                            // failure is reported.
                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                cancelTask(taskId)
                                listener?.onFailure(taskId, "Error callback: ${e?.message}")
                            }

                            override fun onResponse(response: Any?, id: Int) {}
                        })
                }

                // An auth load failure is reported with the task id so the listener can tell which
                // task failed.
                override fun onLoadFailed() {
                    cancelTask(taskId)
                    listener?.onFailure(taskId, "Error code: Auth info load failed")
                }
            })

    }

    /**
     * 添加轮询任务
     * @param taskId 任务ID
     * @param useSimpleQuery 是否使用简化查询
     */
    fun addTask(taskId: String, useSimpleQuery: Boolean = false) {
        // A repeated id is ignored, and its original useSimpleQuery choice stays in effect.
        if (tasks.containsKey(taskId)) return

        // 记录是否使用简化查询
        simpleQueryTasks[taskId] = useSimpleQuery

        // The initial delay is 0, so the first poll runs at once. With a fixed delay each next run
        // waits five seconds after the previous one ends: a 1 s poll gives starts at 0, 6 and 12
        // s.
        val future =
            executor.scheduleWithFixedDelay({ pollTaskStatus(taskId) }, 0, 5, TimeUnit.SECONDS)
        tasks[taskId] = future
    }

    /**
     * 取消轮询任务
     */
    fun cancelTask(taskId: String) {
        // cancel(true) may interrupt a poll that is running, and an unknown id does nothing.
        tasks[taskId]?.cancel(true)
        tasks.remove(taskId)
        simpleQueryTasks.remove(taskId)
    }

    /**
     * The executor stays alive, so tasks can be added again after this.
     */
    fun removeAll() {
        tasks.values.forEach {
            it.cancel(true)
        }
        tasks.clear()
        simpleQueryTasks.clear()
    }

    /**
     * 设置监听器
     */
    fun setListener(
        listener: ITaskProcessStatusListener
    ) {
        this.listener = listener
    }

    /**
     * 关闭资源
     */
    fun shutdown() {
        // After shutdownNow the executor rejects new schedules, so addTask must not be called once
        // this has run.
        executor.shutdownNow()
        tasks.clear()
    }
}
