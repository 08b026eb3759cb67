/*
 * Lists the AI function enable states by raw byte, and fromValue maps an unmatched byte back to
 * INVALID.
 */
package com.welmedex.ai.scocmd

/**
 * AI function enable state.
 */
enum class ScoAIFunctionState(val value: Byte) {
    INVALID(0x00),
    OPEN(0x01),
    CLOSE(0x02);

    companion object {
        /** 根据原始值查找状态；未知时回退为 INVALID。 */
        fun fromValue(value: Byte): ScoAIFunctionState {
            return entries.firstOrNull { it.value == value } ?: INVALID
        }
    }
}
