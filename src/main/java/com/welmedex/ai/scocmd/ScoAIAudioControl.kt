/*
 * Maps audio control bytes; any value other than 0x01 or 0x02 decodes as START.
 */
package com.welmedex.ai.scocmd

// ========== 音频控制 ==========
enum class ScoAIAudioControl(val value: Byte) {
    START(0x01),
    STOP(0x02);

    companion object {
        fun fromValue(value: Byte): ScoAIAudioControl {
            return entries.find { it.value == value } ?: START
        }
    }
}
