/*
 * Maps charging flag bytes.
 */
package com.welmedex.ai.casecmd

/**
 * 电池充电状态字段
 */
enum class ChargeState(val value: Byte) {
    NOT_CHARGING(0),  // 未充电
    CHARGING(1);      // 充电中

    companion object {
        fun fromValue(value: Byte): ChargeState {
            // Every byte except 1 reads as NOT_CHARGING, e.g. fromValue(5).
            return entries.find { it.value == value } ?: NOT_CHARGING
        }
    }
}
