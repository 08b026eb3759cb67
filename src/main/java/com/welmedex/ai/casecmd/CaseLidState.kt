/*
 * Maps lid position bytes.
 */
package com.welmedex.ai.casecmd

/**
 * 翻盖状态字段
 */
enum class CaseLidState(val value: Byte) {
    CLOSED(0),  // 关闭
    OPEN(1);    // 开启

    companion object {
        fun fromValue(value: Byte): CaseLidState {
            // Any byte other than 1, e.g. 2, reads as CLOSED.
            return entries.find { it.value == value } ?: CLOSED
        }
    }
}
