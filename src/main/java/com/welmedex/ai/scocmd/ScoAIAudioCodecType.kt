/*
 * Maps audio codec bytes to constants; an unrecognised byte such as 0x05 decodes as OPUS.
 */
package com.welmedex.ai.scocmd

// ========== 音频编码类型 ==========
enum class ScoAIAudioCodecType(val value: Byte) {
    OPUS(0x00),
    PCM(0x01),
    MP3(0x02);

    companion object {
        fun fromValue(value: Byte): ScoAIAudioCodecType {
            return entries.find { it.value == value } ?: OPUS
        }
    }
}
