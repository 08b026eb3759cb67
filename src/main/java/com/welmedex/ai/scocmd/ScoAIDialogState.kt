/*
 * Dialog state codes 0 to 6 map to their constants, and fromValue returns IDLE for any byte
 * outside that range, for example 9.
 */
package com.welmedex.ai.scocmd

// ========== 对话状态 ==========
enum class ScoAIDialogState(val value: Byte) {
    IDLE(0),      // 空闲
    LISTENING(1),            // 聆听中
    LISTEN_TIMEOUT(2),       // 聆听超时
    WAITING_RESPONSE(3),     // 等待回复
    NEW_DIALOG(4),           // 新的对话
    PLAYING(5),              // 播放中
    PLAY_FINISHED(6);        // 播放结束

    companion object {
        fun fromValue(value: Byte): ScoAIDialogState {
            return entries.find { it.value == value } ?: IDLE
        }
    }
}
