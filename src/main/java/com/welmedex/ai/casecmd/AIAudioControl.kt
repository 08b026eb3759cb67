/*
 * Maps playback control bytes to start or stop commands.
 */
package com.welmedex.ai.casecmd

/**
 * AI语音控制字段
 */
enum class AIAudioControl(val value: Byte) {
    START_PLAY(1),  // 开始播放
    STOP_PLAY(2);   // 停止播放

    companion object {
        fun fromValue(value: Byte): AIAudioControl {
            // Any byte besides 1 or 2, e.g. 0, yields START_PLAY.
            return entries.find { it.value == value } ?: START_PLAY
        }
    }
}
