/*
 * Converts current-function bytes to enum constants; value gives the byte for the other direction.
 */
package com.welmedex.ai.casecmd

/**
 * 当前功能
 */
enum class CurrentFunction(val value: Byte) {
    RECORDING(0x00),
    TRANSLATION(0x01),
    CHAT(0x02);

    companion object {
        /**
         * Any byte that matches no entry decodes as RECORDING.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: RECORDING
    }
}
