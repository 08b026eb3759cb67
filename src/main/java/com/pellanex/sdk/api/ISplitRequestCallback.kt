/*
 * Receives a text job that is sent in pieces: the result of each piece in order, then completion,
 * or an error that ends the job.
 */
package com.pellanex.sdk.api

interface ISplitRequestCallback {
    fun onSplitResult(index: Int, result: String)

    fun onComplete()

    fun onError(code: Int, msg: String?)
}
