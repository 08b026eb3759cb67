/*
 * Maps equalizer preset bytes 0x00 to 0x04 to enum constants.
 */
package com.welmedex.ai.casecmd

/**
 * EQ模式
 */
enum class EqMode(val value: Byte) {
    NORMAL(0x00),
    ROCK(0x01),
    POP(0x02),
    CLASSIC(0x03),
    JAZZ(0x04);

    companion object {
        /**
         * Out-of-range bytes decode as NORMAL.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}
