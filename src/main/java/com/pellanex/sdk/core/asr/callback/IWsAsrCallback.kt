/*
 * Receives what the speech-recognition websocket reports: each reply as its JSON text, errors of
 * the connection, the socket closing and the end of the session.
 */
package com.pellanex.sdk.core.asr.callback

interface IWsAsrCallback {
    fun onAsrResult(json: String)

    fun onError(code: Int, msg: String?)

    fun onClose()

    fun onEnd()
}
