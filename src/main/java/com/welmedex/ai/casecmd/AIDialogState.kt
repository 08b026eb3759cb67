/*
 * Maps dialog state bytes 0 to 6 to the stages of a dialog.
 */
package com.welmedex.ai.casecmd

/**
 * AI对话状态字段
 */
enum class AIDialogState(val value: Byte) {
    IDLE(0),               // 待机
    LISTENING(1),          // 聆听中
    LISTEN_TIMEOUT(2),     // 聆听超时
    WAITING_RESPONSE(3),   // 等待回应
    NEW_DIALOG_START(4),   // 新对话开始
    PLAYING(5),            // 播放中
    PLAY_END(6);           // 播放结束

    companion object {
        fun fromValue(value: Byte): AIDialogState {
            // Unmatched bytes resolve to IDLE, so fromValue(9) reports standby instead of failing.
            return entries.find { it.value == value } ?: IDLE
        }
    }
}
