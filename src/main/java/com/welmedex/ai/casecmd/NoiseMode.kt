/*
 * Maps noise-control mode bytes 0x00 to 0x02 to enum constants.
 */
package com.welmedex.ai.casecmd

/**
 * 降噪模式
 */
enum class NoiseMode(val value: Byte) {
    OFF(0x00),
    ON(0x01),
    TRANSPARENCY(0x02);

    companion object {
        /**
         * Unknown bytes decode as OFF.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: OFF
    }
}
