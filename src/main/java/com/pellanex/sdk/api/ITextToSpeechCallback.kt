/*
 * Receives a one-shot text-to-speech request: the service's response body, or an error.
 */
package com.pellanex.sdk.api

interface ITextToSpeechCallback {
    fun onResult(result: String)

    fun onError(code: Int, msg: String?)
}
