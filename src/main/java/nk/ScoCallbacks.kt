/*
 * Result callbacks of WelmeDexScoDeviceControlOperate's commands, each answered once with
 * (success, code, message) when the device's reply arrives, and the listener that sees every
 * event the device sends on the notify characteristic.
 */
package nk

import com.welmedex.ai.scocmd.ScoResponse

fun interface FunctionResultCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}

fun interface AudioControlCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}

fun interface AudioDataCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}

fun interface DialogStateCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}

fun interface TextCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}

interface ScoEventListener {
    fun onAudioEvent(data: ByteArray) {}

    fun onStateEvent(data: ByteArray) {}

    fun onResponseEvent(response: ScoResponse) {}

    fun onTextEvent(text: String, isFinal: Boolean) {}
}
