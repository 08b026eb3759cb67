/*
 * Streams text-to-speech results by request id: audio chunks flagged when last, completion, status
 * changes and errors.
 */
package com.pellanex.sdk.api

/**
 * 流式回调接口
 */
interface ITextToSpeechStreamCallback {

    fun onAudioChunk(id: String, chunk: ByteArray, isLast: Boolean)

    fun onCompleted(id: String)

    fun onStatus(id: String, mode: String, reason: String? = null)

    fun onError(code: Int, errmsg: String)
}
