/*
 * Maps audio codec byte codes to codec types.
 */
package com.welmedex.ai.casecmd

/**
 * AI语音编码方式字段
 */
enum class AIAudioCodecType(val value: Byte) {
    OPUS(0),    // Opus编码
    PCM(1),     // PCM编码
    MP3(2);

    companion object {
        fun fromValue(value: Byte): AIAudioCodecType {
            // Unknown bytes fall back to OPUS, e.g. fromValue(7) returns OPUS.
            return entries.find { it.value == value } ?: OPUS
        }
    }
}
