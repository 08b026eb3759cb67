/*
 * Lists the AI function types with their raw byte codes 0x01 to 0x07, which fromValue turns back
 * into a type.
 */
package com.welmedex.ai.scocmd

/**
 * AI function types.
 */
enum class ScoAIFunctionType(val value: Byte) {
    SMART_CHAT(0x01),
    LIVE_RECORDING(0x02),
    CALL_RECORDING(0x03),
    CHINESE_ENGLISH_TRANSLATION(0x04),
    SIMULTANEOUS_INTERPRETATION(0x05),
    DIALOGUE_TRANSLATION(0x06),
    TEXT_TRANSLATION(0x07);

    companion object {
        /** 根据原始值查找功能类型；未知时回退为 SMART_CHAT。 */
        fun fromValue(value: Byte): ScoAIFunctionType {
            // No entry uses 0x00, so fromValue(0x00) also yields SMART_CHAT.
            return entries.firstOrNull { it.value == value } ?: SMART_CHAT
        }
    }
}
