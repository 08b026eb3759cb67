/*
 * Tags text as coming from ASR (0x00) or LLM (0x01), looked up from a raw byte by fromValue.
 */
package com.welmedex.ai.scocmd

enum class ScoTextSource(val value: Byte) {
    ASR(0x00),
    LLM(0x01);

    companion object {
        /** 根据原始值查找文本来源；未知时回退为 ASR。 */
        fun fromValue(value: Byte): ScoTextSource {
            return entries.firstOrNull { it.value == value } ?: ASR
        }
    }
}
