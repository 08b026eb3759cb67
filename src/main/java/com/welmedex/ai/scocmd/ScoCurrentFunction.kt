/*
 * Names the active function module for each raw byte from 0x00 to 0x02, and fromValue turns a
 * received byte back into a module.
 */
package com.welmedex.ai.scocmd

/**
 * Currently active function module.
 */
enum class ScoCurrentFunction(val value: Byte) {
    RECORDING(0x00),
    TRANSLATION(0x01),
    DIALOGUE(0x02);

    companion object {
        /** 根据原始值查找当前功能模块；未知时回退为 RECORDING。 */
        fun fromValue(value: Byte): ScoCurrentFunction {
            return entries.firstOrNull { it.value == value } ?: RECORDING
        }
    }
}
