/*
 * Maps on/off state bytes, with 0 meaning no valid state.
 */
package com.welmedex.ai.casecmd

/**
 * AI功能当前状态字段
 */
enum class AIFunctionState(val value: Byte) {
    INVALID(0),    // 无效
    OPEN(1),       // 开启
    CLOSE(2);      // 关闭

    companion object {
        fun fromValue(value: Byte): AIFunctionState {
            // Unknown bytes become INVALID, the same as code 0.
            return entries.find { it.value == value } ?: INVALID
        }
    }
}
