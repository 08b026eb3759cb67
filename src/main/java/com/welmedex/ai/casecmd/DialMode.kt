/*
 * Decodes dial display mode bytes into enum constants.
 */
package com.welmedex.ai.casecmd

/**
 * 表盘模式
 */
enum class DialMode(val value: Byte) {
    HIDDEN(0x00),
    DIGITAL(0x01),
    POINTER(0x02);

    companion object {
        /**
         * Unknown bytes fall back to DIGITAL, not to HIDDEN at 0x00.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: DIGITAL
    }
}
