/*
 * Headset playback state codes start at 0x01; no constant uses 0x00.
 */
package com.welmedex.ai.casecmd

/**
 * 耳机播放状态
 */
enum class HeadsetPlayState(val value: Byte) {
    PLAYING(0x01),
    PAUSED(0x02);

    companion object {
        /**
         * So 0x00 and other unknown bytes decode as PAUSED.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: PAUSED
    }
}
