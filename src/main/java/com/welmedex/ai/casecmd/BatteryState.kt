/*
 * Maps battery level flag bytes.
 */
package com.welmedex.ai.casecmd

/**
 * 电池状态字段
 */
enum class BatteryState(val value: Byte) {
    NORMAL(0),   // 正常
    LOW(1);      // 低电量

    companion object {
        fun fromValue(value: Byte): BatteryState {
            // Any byte other than 1 reads as NORMAL.
            return entries.find { it.value == value } ?: NORMAL
        }
    }
}
