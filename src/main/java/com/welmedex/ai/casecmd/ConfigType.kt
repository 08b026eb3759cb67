/*
 * Maps configuration-type bytes, numbered from 0x01, to enum constants.
 */
package com.welmedex.ai.casecmd

/**
 * 配置类型
 */
enum class ConfigType(val value: Byte) {
    MUSIC_DISK(0x01),
    WALLPAPER_DISK(0x02),
    MUSIC_FILE_PATH(0x03),
    WALLPAPER_FILE_PATH(0x04);

    companion object {
        /**
         * Unknown bytes, including 0x00, fall back to MUSIC_DISK.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: MUSIC_DISK
    }
}
