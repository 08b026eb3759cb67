/*
 * Two-state byte code telling whether finding is in progress.
 */
package com.welmedex.ai.casecmd

/**
 * 查找状态
 */
enum class FindState(val value: Byte) {
    NOT_FINDING(0x00),
    FINDING(0x01);

    companion object {
        /**
         * Any byte except 0x01 decodes as NOT_FINDING.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: NOT_FINDING
    }
}
