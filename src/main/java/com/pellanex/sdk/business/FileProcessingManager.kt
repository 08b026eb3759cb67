/*
 * Creates speech-recognition and text-summary tasks on a remote service and passes their task ids
 * to a poller that fetches results. For a file, realFileRequest chains three asynchronous
 * requests: getTosSign fetches an upload policy, uploadFile posts the file with that policy, and
 * createSpeechOrTextAnalysisTask submits the uploaded object key. Text summaries go straight to
 * that last step. Both paths end in handleTaskCreated, which parses the taskId and reports either
 * the id or an error code through IFileTaskCreatedCallback. Ids created through the simple
 * endpoint are kept in simpleQueryTaskIds, so addQueryTaskId can tell FileResultTaskPoller to
 * query them the simple way.
 */
package com.pellanex.sdk.business

import android.text.TextUtils
import bm.Logger
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.IFileProcessingManager
import com.pellanex.sdk.api.IFileTaskCreatedCallback
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.feature.TcFeatureManager
import com.pellanex.sdk.core.model.TosPolicyBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.resp.AuthInfoRes
import java.io.File
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject

/**
 * A singleton, so simpleQueryTaskIds and the poller are shared by every caller. Every read and
 * write of the set is synchronized on the set itself.
 */
object FileProcessingManager : IFileProcessingManager {

    private const val TAG: String = "FileProcessingManager"
    
    /**
     * Created lazily on the first query, cancel, clear or listener call. All of those calls go to
     * this one instance.
     */
    private val mFileResultTaskPoller: FileResultTaskPoller by lazy { FileResultTaskPoller() }
    
    // 记录使用极速版接口创建的taskId，这些任务需要使用极速版查询接口
    private val simpleQueryTaskIds = HashSet<String>()
    
    // 错误码定义
    private const val ERROR_CODE_GET_SIGN_ERROR = -1000
    /**
     * Reported when the upload request fails, or when it finishes with anything other than a
     * successful 204.
     */
    private const val ERROR_CODE_UPLOAD_FILE_ERROR = -1001
    /**
     * Covers a failed create request, a missing or unparsable body, and a taskId that cannot be
     * read.
     */
    private const val ERROR_CODE_CREATE_TASK_ERROR = -1002

    /**
     * Builds the object name from the device name, the NTP-adjusted time and the codec as
     * extension. For example, device "dev" at time 1700 with codec "opus" gives "dev_1700.opus". A
     * null language passes a null source language, which createSpeechOrTextAnalysisTask later
     * replaces with its default.
     */
    override fun createFileAsrTask(
        file: File,
        language: LanguageType?,
        summary: Boolean,
        speakerSplit: Boolean,
        sampleRate: Int,
        format: String,
        codec: String,
        iFileTaskCreatedCallback: IFileTaskCreatedCallback,
    ) {
        // Translation is never requested from this entry point, so the target language is left
        // null too.
        val translate = false
        val deviceName = AuthApiImpl.deviceName
        val adjustedTime = NtpTimeSync.getAdjustedTime()
        // 上传文件到tos的文件名
        val fileName = "${deviceName}_${adjustedTime}.${codec}"
        
        realFileRequest(
            file = file,
            fileName = fileName,
            translate = translate,
            fromLanguage = language?.language,
            targetLanguage = null,
            summary = summary,
            sampleRate = sampleRate,
            format = format,
            codec = codec,
            speakerSplit = speakerSplit,
            fileTaskCreatedCallback = iFileTaskCreatedCallback
        )
    }

    /**
     * Each stage starts only inside the previous stage's onResponse. A failure reports that
     * stage's error code to fileTaskCreatedCallback and ends the chain, so onTaskCreated is
     * reached only after all three requests succeed.
     */
    private fun realFileRequest(
        file: File,
        fileName: String,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        sampleRate: Int,
        format: String,
        codec: String,
        speakerSplit: Boolean,
        fileTaskCreatedCallback: IFileTaskCreatedCallback,
    ) {
        // 1. 获取TOS签名相关参数
        getTosSign(object : Callback<Any>() {
            // Non-success responses and bodies Gson cannot map to a TosPolicyBean return null.
            // onResponse then turns that null into ERROR_CODE_GET_SIGN_ERROR.
            override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                Logger.i(TAG, "(parseNetworkResponse)onResponse: ${response?.isSuccessful}")
                if (response != null && response.isSuccessful && response.body != null) {
                    val tosPolicy =
                        Gson().fromJson(response.body?.string(), TosPolicyBean::class.java)
                    if (tosPolicy != null) {
                        Logger.i(TAG, "(parseNetworkResponse)onResponse: $tosPolicy")
                        return tosPolicy
                    }
                }
                return null
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                fileTaskCreatedCallback.onError(ERROR_CODE_GET_SIGN_ERROR, e?.message ?: "unknown error")
            }

            // The type check also covers the null returned by parseNetworkResponse.
            override fun onResponse(tosPolicyResponse: Any?, id: Int) {
                if (tosPolicyResponse is TosPolicyBean) {
                    // 2. 上传文件到TOS
                    uploadFile(file, fileName, tosPolicyResponse, object : Callback<Any>() {
                        // Only status 204 counts as success, so even a 200 becomes a null result.
                        // The value returned is the same key that uploadFile sent, path plus
                        // fileName. For example, path "audio/" and name "dev_1700.opus" give
                        // "audio/dev_1700.opus", which later becomes the fileId.
                        override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                            Logger.i(TAG, "response.code =  ${response?.code}")
                            if (response != null && response.isSuccessful && response.code == 204) {
                                return tosPolicyResponse.path + fileName
                            }
                            return null
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            DebugLogger.appendAndLog(StringBuilder("uploadFile onError: "), e?.message, TAG)
                            fileTaskCreatedCallback.onError(ERROR_CODE_UPLOAD_FILE_ERROR, e?.message ?: "unknown error")
                        }

                        override fun onResponse(response: Any?, id: Int) {
                            Logger.i(TAG, "uploadFile onResponse: $response")
                            // Null means the upload did not return 204.
                            if (response == null) {
                                fileTaskCreatedCallback.onError(ERROR_CODE_UPLOAD_FILE_ERROR, "parse data error")
                                return
                            }

                            // 总结请求中，如果功能没被激活，改用极速版接口
                            val useSimpleCreate =
                                summary && !TcFeatureManager.getInstance().checkFeature("feature_ai_summary")
                                    .isAllowed()

                            // 3. 文件上传成功后，创建网关任务
                            createSpeechOrTextAnalysisTask(
                                response.toString(),
                                null,
                                format,
                                codec,
                                sampleRate,
                                translate,
                                fromLanguage,
                                targetLanguage,
                                summary,
                                speakerSplit,
                                useSimpleCreate,
                                object : Callback<Any>() {
                                    // Returns the raw body text so that handleTaskCreated can
                                    // parse the taskId. Any non-success status yields null.
                                    override fun parseNetworkResponse(
                                        response: Response?,
                                        id: Int,
                                    ): Any? {
                                        Logger.i(
                                            TAG,
                                            "createAsrJob response.code =  ${response?.code}"
                                        )
                                        if (response != null && response.isSuccessful) {
                                            return response.body?.string()
                                        }
                                        return null
                                    }

                                    override fun onError(call: Call?, e: Exception?, id: Int) {
                                        fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, e?.message ?: "unknown error")
                                    }

                                    override fun onResponse(response: Any?, id: Int) {
                                        Logger.i(TAG, "createAsrJob onResponse: $response")
                                        if (response == null) {
                                            fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, "parse data error")
                                            return
                                        }
                                        // Passing useSimpleCreate lets handleTaskCreated record
                                        // ids that must later use the simple query.
                                        handleTaskCreated(response, useSimpleCreate, fileTaskCreatedCallback)
                                    }
                                }
                            )
                        }
                    })
                } else {
                    // Reached when the sign response could not be parsed into a TosPolicyBean.
                    fileTaskCreatedCallback.onError(ERROR_CODE_GET_SIGN_ERROR, "获取签名失败")
                }
            }
        })
    }

    /**
     * 获取TOS签名
     */
    private fun getTosSign(callback: Callback<Any>) {
        // The result arrives only through callback. The request runs after AuthInfoManager
        // supplies the auth info used for the common headers.
        SdkHolder.getInstance().getAuthManager().also { authManager ->
            AuthInfoManager.getAuthInfo(authManager, object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                    OkHttpUtils.get()
                        .url(NetworkConstants.CUSTOM_DOMAIN.ifEmpty { "https://ainf.tis.cn-beijing.volces.com" } + "/starburst/ai/tos/sign")
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded()
                        .addParams("expireMinute", "10")
                        .build()
                        .execute(callback)
                }

                override fun onLoadFailed() {
                    callback.onError(null, Exception("authentication error"), 0)
                }

            })
        }
    }

    /**
     * 上传文件到TOS
     */
    internal fun uploadFile(
        file: File,
        fileName: String,
        tosPolicyBean: TosPolicyBean,
        callback: Callback<Any>,
    ) {
        // Sends a multipart POST to the host named in the policy (to the custom domain when one is
        // set). The form fields carry the policy's signing values, and the key field (path plus
        // fileName) matches the value realFileRequest uses as the file id.
        OkHttpUtils.post().addFile(tosPolicyBean.path, fileName, file)
            .url(NetworkConstants.CUSTOM_DOMAIN.ifEmpty { "https://" + tosPolicyBean.host })
            .addParams("policy", tosPolicyBean.policy)
            .addParams("x-tos-algorithm", tosPolicyBean.algorithm)
            .addParams("x-tos-credential", tosPolicyBean.credential)
            .addParams("x-tos-date", tosPolicyBean.date)
            .addParams("x-tos-object-expires", "3")
            .addParams("x-tos-signature", tosPolicyBean.signature)
            .addParams("key", tosPolicyBean.path + fileName)
            .build()
            .execute(callback)
    }

    /**
     * 创建语音或文字分析任务
     * 最终调用总结、翻译的都是这个接口
     */
    internal fun createSpeechOrTextAnalysisTask(
        fileId: String?,
        text: String?,
        format: String?,
        codec: String?,
        sampleRate: Int,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        speakerSplit: Boolean,
        useSimpleCreate: Boolean,
        callback: Callback<Any>,
    ) {
        //创建任务
        val jsonObject = JSONObject()
        // Only one of fileId or text is sent, and fileId wins when both are present. If both are
        // empty, nothing is sent and callback gets onError.
        if (!TextUtils.isEmpty(fileId)) {
            jsonObject.put("fileId", fileId)
        } else if (TextUtils.isEmpty(text)) {
            Logger.debug(TAG, "fileId & text is null")
            callback.onError(null, Exception("fileId & text is null"), 0)
            return
        } else {
            jsonObject.put("text", text)
        }
        jsonObject.put("format", format)
        jsonObject.put("sampleRate", sampleRate)
        jsonObject.put("codec", codec)
        jsonObject.put("translate", translate)
        // Null languages fall back to the values of LanguageType.JA_JP for the source and ZH_CN
        // for the target.
        jsonObject.put("language", fromLanguage ?: LanguageType.JA_JP.language)
        jsonObject.put("targetLanguage", targetLanguage ?: LanguageType.ZH_CN.language)
        jsonObject.put("summary", summary)
        jsonObject.put("speakerSplit", speakerSplit)
        SdkHolder.getInstance().getAuthManager().also { authManager ->
            AuthInfoManager.getAuthInfo(authManager, object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                    // The simple endpoint is chosen when useSimpleCreate is true. The same flag
                    // decides how the resulting task is queried later.
                    var createUrl = if (useSimpleCreate) {
                        "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/create/simple"
                    } else {
                        "https://ainf.tis.cn-beijing.volces.com/tis/ai/audio/device/asr/byfile/create"
                    }
                    // 配置了自定义域名时替换默认域名
                    if (!TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
                        // Only the default scheme-and-host prefix is replaced, so the endpoint
                        // path stays unchanged.
                        createUrl = createUrl.replace("https://ainf.tis.cn-beijing.volces.com", NetworkConstants.CUSTOM_DOMAIN)
                    }

                    // org.json escapes "/" as "\/" in toString. The replace in content() restores
                    // plain slashes, for example in an object key such as "audio/dev_1700.opus".
                    OkHttpUtils.postString()
                        .url(createUrl)
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded()
                        .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                        .content(jsonObject.toString().replace("\\/", "/"))
                        .build()
                        .execute(callback)
                }

                override fun onLoadFailed() {
                    Logger.i(TAG, "Auth info load failed!")
                    callback.onError(null, Exception("authentication error"), 0)
                }

            })
        }
    }

    /**
     * summary is always true here, so the simple endpoint is used whenever feature_ai_summary is
     * not allowed. That is the same rule the file path applies when a summary is requested. There
     * is no audio, so format and codec are null and sampleRate is 0.
     */
    override fun createTextSummaryTask(
        text: String,
        language: LanguageType?,
        fileTaskCreatedCallback: IFileTaskCreatedCallback,
    ) {
        val useSimpleCreate =
            !TcFeatureManager.getInstance().checkFeature("feature_ai_summary").isAllowed()
        createSpeechOrTextAnalysisTask(
            fileId = null,
            text = text,
            format = null,
            codec = null,
            sampleRate = 0,
            translate = false,
            fromLanguage = null,
            targetLanguage = null,
            summary = true,
            speakerSplit = false,
            useSimpleCreate = useSimpleCreate,
            callback = object : Callback<Any>() {
                // Same parsing as the file path: the raw body on success, null otherwise.
                override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                    Logger.i(TAG, "createAsrJob response.code =  ${response?.code}")
                    if (response != null && response.isSuccessful) {
                        return response.body?.string()
                    }
                    return null
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, e?.message ?: "unknown error")
                }

                override fun onResponse(response: Any?, id: Int) {
                    Logger.i(TAG, "createAsrJob onResponse: $response")
                    if (response == null) {
                        fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, "parse data error")
                        return
                    }
                    handleTaskCreated(response, useSimpleCreate, fileTaskCreatedCallback)
                }

            },
        )
    }

    /**
     * Expects JSON such as {"taskId":"t1"}, which yields "t1". Invalid JSON, a non-object body or
     * a missing taskId throws, and taskId stays empty.
     */
    internal fun handleTaskCreated(response: Any, useSimpleQuery: Boolean, cb: IFileTaskCreatedCallback) {
        var taskId = ""
        try {
            taskId =
                JsonParser.parseString(response.toString()).asJsonObject["taskId"].asString
        } catch (e: Exception) {
            e.printStackTrace()
            cb.onError(ERROR_CODE_CREATE_TASK_ERROR, "taskId parse error")
            return
        }
        Logger.i(TAG, "taskId = $taskId")
        if (taskId.isEmpty()) {
            cb.onError(ERROR_CODE_CREATE_TASK_ERROR, "taskId is null")
            return
        }
        // The id is recorded before onTaskCreated runs. That way, an addQueryTaskId call made from
        // inside onTaskCreated already finds it in the set.
        if (useSimpleQuery) {
            synchronized(simpleQueryTaskIds) { simpleQueryTaskIds.add(taskId) }
        }
        cb.onTaskCreated(taskId)
    }

    /**
     * Ids not found in the set are polled with the standard query. That includes ids created
     * outside this object and ids already cancelled or cleared.
     */
    override fun addQueryTaskId(taskId: String) {
        val useSimpleQuery = synchronized(simpleQueryTaskIds) { simpleQueryTaskIds.contains(taskId) }
        mFileResultTaskPoller.addTask(taskId, useSimpleQuery)
    }

    /**
     * The id is also removed from the set, so adding the same id again would use the standard
     * query.
     */
    override fun cancelQueryTaskId(taskId: String) {
        mFileResultTaskPoller.cancelTask(taskId)
        synchronized(simpleQueryTaskIds) {
            simpleQueryTaskIds.remove(taskId)
        }
    }

    /**
     * Clears the poller and the set together, keeping the set from holding ids the poller no
     * longer tracks.
     */
    override fun removeAllQueryTask() {
        mFileResultTaskPoller.removeAll()
        synchronized(simpleQueryTaskIds) {
            simpleQueryTaskIds.clear()
        }
    }

    /**
     * Forwarded to the lazily created poller, which holds the listener itself.
     */
    override fun setTaskProcessStatusListener(listener: ITaskProcessStatusListener) {
        mFileResultTaskPoller.setListener(listener)
    }
}
