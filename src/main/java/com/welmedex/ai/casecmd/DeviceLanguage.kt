/*
 * Maps one-byte device-language codes to enum constants; the codes run without gaps from 0x00 to
 * 0x17, one per language, and decoding is a linear search over the 24 entries.
 */
package com.welmedex.ai.casecmd

/**
 * 设备语言类型
 */
enum class DeviceLanguage(val value: Byte) {
    SIMPLIFIED_CHINESE(0x00),   // 简体中文
    ENGLISH(0x01),              // 英文
    JAPANESE(0x02),             // 日本语
    KOREAN(0x03),               // 韩语
    GERMAN(0x04),               // 德语
    FRENCH(0x05),               // 法语
    SPANISH(0x06),              // 西班牙
    GREEK(0x07),                // 希腊
    RUSSIAN(0x08),              // 俄罗斯
    PORTUGUESE(0x09),           // 葡萄牙
    THAI(0x0A),                 // 泰语
    ITALIAN(0x0B),              // 意大利
    ARABIC(0x0C),               // 阿拉伯语
    TURKISH(0x0D),              // 土耳其
    PERSIAN(0x0E),              // 波斯语
    POLISH(0x0F),               // 波兰语
    INDONESIAN(0x10),           // 印尼
    HINDI(0x11),                // 印地语
    DUTCH(0x12),                // 荷兰语
    VIETNAMESE(0x13),           // 越南语
    HEBREW(0x14),               // 希伯来语
    MALAY(0x15),                // 马来语
    BURMESE(0x16),              // 缅甸语
    /**
     * Codes must stay unique: fromValue returns the first entry whose value matches, so a repeated
     * byte would hide the later constant.
     */
    TRADITIONAL_CHINESE(0x17);  // 繁体中文

    companion object {
        /**
         * Bytes above 0x17, and negative ones such as 0x80 read as -128, decode as
         * SIMPLIFIED_CHINESE.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: SIMPLIFIED_CHINESE
    }

}
