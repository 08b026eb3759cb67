/*
 * Text jobs on the cloud service: translation, travel-info extraction and summary of a text. The
 * text is sent in pieces of at most MAX_PIECE_LENGTH characters, each cut after its last sentence
 * end when it has one. Each piece is one POST of {text, language, targetLanguage} answered with
 * {code, msg, result}; results reach the callback in order, then onComplete. One job runs at a
 * time: a new job or cancelRequest drops the running one, so its remaining pieces are not sent and
 * late results are not delivered.
 */
package com.pellanex.sdk.core.asr

import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.resp.AuthInfoRes
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject

class HttpRequestManager private constructor() {
    /**
     * Each job is its own object, and callbacks compare it by identity with runningJob, so a newer
     * job with the same text and path still counts as a different job.
     */
    private class SplitJob(val path: String, val body: JSONObject, val pieces: List<String>, val callback: ISplitRequestCallback?)

    /**
     * Volatile because it is read and cleared on the network callback threads as well as on the
     * caller's thread.
     */
    @Volatile
    private var runningJob: SplitJob? = null

    fun translateByTextWithSplit(
        text: String?, language: LanguageType?, targetLanguage: LanguageType?,
        callback: ISplitRequestCallback?
    ) {
        val body = JSONObject().put("language", language?.language).put("targetLanguage", targetLanguage?.language)
        // A null text becomes empty and splits into no pieces, so sendPiece sees index 0 equal to
        // size 0 and reports onComplete at once without any request.
        start(SplitJob(PATH_TRANSLATE, body, split(text ?: ""), callback))
    }

    fun travelInfoExtractionByTextWithSplit(text: String, callback: ISplitRequestCallback?) {
        start(SplitJob(PATH_TRAVEL_INFO, JSONObject(), split(text), callback))
    }

    fun summaryByTextWithSplit(text: String?, callback: ISplitRequestCallback?) {
        start(SplitJob(PATH_SUMMARY, JSONObject(), split(text ?: ""), callback))
    }

    fun cancelRequest() {
        runningJob = null
    }

    private fun start(job: SplitJob) {
        // runningJob must be set before the first sendPiece, whose identity check would otherwise
        // stop the job straight away.
        runningJob = job
        sendPiece(job, 0)
    }

    /** Ends the job with an error unless it was dropped meanwhile. */
    private fun fail(job: SplitJob, code: Int, msg: String?) {
        if (runningJob !== job) return
        runningJob = null
        job.callback?.onError(code, msg)
    }

    private fun sendPiece(job: SplitJob, index: Int) {
        if (runningJob !== job) return
        // Reached after the last piece's result, so onComplete follows every onSplitResult, and
        // only for the job still running.
        if (index == job.pieces.size) {
            runningJob = null
            job.callback?.onComplete()
            return
        }
        // Auth info is fetched again for each piece, so a token that expires midway is renewed
        // before the next POST.
        AuthInfoManager.getAuthInfo(SdkHolder.getInstance().getAuthManager(), object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                // The job's one body object is reused: "text" is overwritten for each piece, while
                // the language fields set at start stay.
                OkHttpUtils.postString()
                    .url(NetworkConstants.CUSTOM_DOMAIN.ifEmpty { DEFAULT_HOST } + job.path)
                    .addCommonHeaders(authInfoRes)
                    .addPpeHeadersIfNeeded()
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    .content(job.body.put("text", job.pieces[index]).toString())
                    .build()
                    .execute(object : Callback<JSONObject>() {
                        override fun parseNetworkResponse(response: Response, id: Int): JSONObject {
                            return JSONObject(response.body!!.string())
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            fail(job, ERROR_CODE_NETWORK, e?.message)
                        }

                        override fun onResponse(response: JSONObject, id: Int) {
                            // optInt gives 0 when "code" is missing, so such a reply fails the job
                            // with code 0. fail does its own identity check, so it comes before
                            // the one below.
                            if (response.optInt("code") != 200) {
                                fail(job, response.optInt("code"), response.optString("msg"))
                                return
                            }
                            if (runningJob !== job) return
                            job.callback?.onSplitResult(index, response.optString("result"))
                            // The next piece is sent only after this one's answer, which keeps
                            // results in piece order and one request in flight.
                            sendPiece(job, index + 1)
                        }
                    })
            }

            override fun onLoadFailed() {
                fail(job, ERROR_CODE_AUTH, "authentication error")
            }
        })
    }

    private fun split(text: String): List<String> {
        val pieces = ArrayList<String>()
        var rest = text
        while (rest.isNotEmpty()) {
            // Example: 1200 characters with no sentence end split into 500, 500 and 200; a "." at
            // index 299 makes the first piece 300 long instead.
            var end = minOf(rest.length, MAX_PIECE_LENGTH)
            if (end < rest.length) {
                val lastSentenceEnd = rest.substring(0, end).indexOfLast { it in SENTENCE_ENDS }
                // With no sentence end in the window, the piece is cut hard at MAX_PIECE_LENGTH.
                // The last piece is never searched.
                if (lastSentenceEnd >= 0) end = lastSentenceEnd + 1
            }
            pieces.add(rest.substring(0, end))
            rest = rest.substring(end)
        }
        return pieces
    }

    companion object {
        const val MAX_PIECE_LENGTH = 500
        const val ERROR_CODE_NETWORK = -1001
        const val ERROR_CODE_AUTH = 1002
        /**
         * Holds both ASCII and full-width marks, so Chinese text is cut at sentence ends too.
         */
        private const val SENTENCE_ENDS = ".!?。！？"
        private const val DEFAULT_HOST = "https://ainf.tis.cn-beijing.volces.com"
        const val PATH_TRANSLATE = "/tis/ai/text/device/translate"
        const val PATH_TRAVEL_INFO = "/tis/ai/text/device/travel/extract"
        const val PATH_SUMMARY = "/tis/ai/text/device/summary"

        private val INSTANCE = HttpRequestManager()

        @JvmStatic
        fun getInstance(): HttpRequestManager = INSTANCE
    }
}
