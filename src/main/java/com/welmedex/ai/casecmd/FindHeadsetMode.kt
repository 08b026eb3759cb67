/*
 * Byte codes for the headset find mode; BOTH's 0x03 equals LEFT 0x01 OR RIGHT 0x02.
 */
package com.welmedex.ai.casecmd

/**
 * 寻找耳机模式
 */
enum class FindHeadsetMode(val value: Byte) {
    CLOSE(0x00),
    LEFT(0x01),
    RIGHT(0x02),
    BOTH(0x03);

    companion object {
        /**
         * Whole bytes are compared, not bits; unmatched bytes decode as CLOSE.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: CLOSE
    }
}
