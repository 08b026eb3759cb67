/*
 * Builds the device's request messages [cmd u16 BE][len u16 BE][payload]. The request ids are
 * 0x0050..0x0054, and the device answers each with 0xAA50..0xAA54 (43600..43604) carrying one
 * status byte; ScreenFeatures uses the same ids and message for the case's AI and audio sends.
 * Text is UTF-8 and fills the rest of the payload.
 */
package com.welmedex.ai.scocmd

object ScoProtocolEncoder {
    const val FUNCTION_STATE = 0x0050
    const val AUDIO_CONTROL = 0x0051
    const val AUDIO_DATA = 0x0052
    const val DIALOG_STATE = 0x0053
    const val TEXT = 0x0054

    fun message(cmd: Int, payload: ByteArray): ByteArray =
        byteArrayOf((cmd shr 8).toByte(), cmd.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload

    fun encodeFunctionState(functionType: ScoAIFunctionType, state: ScoAIFunctionState): ByteArray =
        message(FUNCTION_STATE, byteArrayOf(functionType.value, state.value))

    fun encodeAudioControl(control: ScoAIAudioControl, codecType: ScoAIAudioCodecType): ByteArray =
        message(AUDIO_CONTROL, byteArrayOf(control.value, codecType.value))

    fun encodeAudioData(audioData: ByteArray): ByteArray = message(AUDIO_DATA, audioData)

    fun encodeDialogState(state: ScoAIDialogState, emotion: ScoAIEmotion): ByteArray =
        message(DIALOG_STATE, byteArrayOf(state.value, emotion.value))

    fun encodeText(
        function: ScoCurrentFunction,
        textSource: ScoTextSource,
        batteryDisplayType: Int,
        batteryPercentage: Int,
        chargingState: Int,
        weatherType: Int,
        month: Int,
        week: Int,
        day: Int,
        isAm: Boolean,
        hour: Int,
        minute: Int,
        isRead: Boolean,
        errorCode: Int,
        text: String
    ): ByteArray = message(
        TEXT,
        byteArrayOf(
            function.value, textSource.value, batteryDisplayType.toByte(), batteryPercentage.toByte(),
            chargingState.toByte(), weatherType.toByte(), month.toByte(), week.toByte(), day.toByte(),
            (if (isAm) 1 else 0).toByte(), hour.toByte(), minute.toByte(), (if (isRead) 1 else 0).toByte(), errorCode.toByte()
        ) + text.toByteArray(Charsets.UTF_8)
    )
}
