/*
 * Maps expression bytes 0 to 22 to named emotions, with UNKNOWN at -1 as the result for anything
 * unmatched.
 */
package com.welmedex.ai.casecmd

/**
 * AI表情字段
 */
enum class AIEmotion(val value: Byte) {
    HAPPY(0),              // happy - 高兴
    SAD(1),                // sad - 悲伤
    CARING(2),             // caring - 关心
    SURPRISED(3),          // surprised - 惊讶
    AFRAID(4),             // afraid - 害怕
    DISGUSTED(5),          // disgusted - 厌恶
    CONFUSED(6),           // confused - 困惑
    BORED(7),              // bored - 无聊
    TIRED(8),              // tired - 疲惫
    CURIOUS(9),            // curious - 好奇
    RELAXED(10),           // relaxed - 放松
    SMILING(11),           // smiling - 微笑
    FROWNING(12),          // frowning - 皱眉
    MAKING_FACES(13),      // making_faces - 做鬼脸
    BLINKING(14),          // blinking - 眨眼
    NEUTRAL(15),           // neutral - 中立
    /**
     * CONTEMPLATING (16) and THINKING (20) are separate codes even though their glosses are alike.
     */
    CONTEMPLATING(16),     // contemplating - 思考
    AMUSED(17),            // amused - 搞笑
    DOUBTFUL(18),          // doubtful - 怀疑
    ANGRY(19),             // angry - 生气
    THINKING(20),          // thinking - 思考中
    LISTENING(21),         // listening - 聆听中
    DEFAULT_SMILE(22),     // default_smile - 默认微笑
    /**
     * As a Byte, -1 has the bit pattern 0xFF. It is also the fallback, so a real -1 and a bad code
     * give the same result.
     */
    UNKNOWN(-1);           // 未知

    companion object {
        fun fromValue(value: Byte): AIEmotion {
            // Unlike the other fields here, an unmatched code never becomes a real value:
            // fromValue(23) returns UNKNOWN, so callers can tell bad input from a real emotion.
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
