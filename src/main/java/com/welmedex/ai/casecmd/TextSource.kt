/*
 * Tags text by origin: byte 0 is recognized speech and 1 is a model reply; fromValue maps any
 * other byte to ASR.
 */
package com.welmedex.ai.casecmd

/**
 * 文本来源类型
 */
enum class TextSource(val value: Byte) {
    ASR(0),          // 用户语音识别文本
    LLM(1);          // 模型回复文本

    companion object {
        fun fromValue(value: Byte): TextSource {
            return values().find { it.value == value } ?: ASR
        }
    }
}
