/*
 * Emotion codes run from 0x00 to 0x16, each matched by byte equality in fromValue, and every
 * unmatched byte decodes as UNKNOWN.
 */
package com.welmedex.ai.scocmd

// ========== 情绪类型 ==========
enum class ScoAIEmotion(val value: Byte) {
    HAPPY(0x00),
    SAD(0x01),
    CARING(0x02),
    SURPRISED(0x03),
    AFRAID(0x04),
    DISGUSTED(0x05),
    CONFUSED(0x06),
    BORED(0x07),
    TIRED(0x08),
    CURIOUS(0x09),
    RELAXED(0x0A),
    SMILING(0x0B),               // 微笑
    FROWNING(0x0C),              // 皱眉
    MAKING_FACES(0x0D),          // 做鬼脸
    BLINKING(0x0E),              // 眨眼
    NEUTRAL(0x0F),               // 中性
    CONTEMPLATING(0x10),         // 沉思中
    AMUSED(0x11),                // 自娱自乐
    DOUBTFUL(0x12),              // 怀疑
    ANGRY(0x13),                 // 生气
    THINKING(0x14),              // 思考中
    LISTENING(0x15),             // 聆听中
    DEFAULT_SMILE(0x16),         // 默认微笑
    /**
     * 0xFF is an Int literal beyond Byte's range of -128 to 127, so toByte() stores it as -1, and
     * a received byte of -1 matches UNKNOWN.
     */
    UNKNOWN(0xFF.toByte());

    companion object {
        fun fromValue(value: Byte): ScoAIEmotion {
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
