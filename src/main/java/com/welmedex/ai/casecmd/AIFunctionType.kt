/*
 * Maps feature selector bytes 1 to 7 to the AI features.
 */
package com.welmedex.ai.casecmd

/**
 * AI功能字段
 */
enum class AIFunctionType(val value: Byte) {
    SMART_CHAT(1),                  // 智能聊天
    LIVE_RECORDING(2),              // 现场录音
    CALL_RECORDING(3),              // 通话录音
    CHINESE_ENGLISH_TRANSLATION(4), // 中英文互译
    SIMULTANEOUS_INTERPRETATION(5), // 同声翻译
    DIALOGUE_TRANSLATION(6),        // 对话翻译
    TEXT_TRANSLATION(7);            // 文本翻译

    companion object {
        fun fromValue(value: Byte): AIFunctionType {
            // No entry uses 0, so 0 and any unlisted byte fall back to SMART_CHAT and cannot be
            // told apart from a real code 1.
            return entries.find { it.value == value } ?: SMART_CHAT
        }
    }
}
