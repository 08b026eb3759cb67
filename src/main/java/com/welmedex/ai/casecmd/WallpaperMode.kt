/*
 * Selects where a wallpaper is shown: byte 0 is the lock screen and 1 is the background; fromValue
 * maps any other byte to LOCK_SCREEN.
 */
package com.welmedex.ai.casecmd

/**
 * 壁纸显示模式
 */
enum class WallpaperMode(val value: Byte) {
    LOCK_SCREEN(0), // 锁屏模式
    BACKGROUND(1); // 背景模式

    companion object {
        fun fromValue(value: Byte): WallpaperMode {
            return values().find { it.value == value } ?: LOCK_SCREEN
        }
    }
}
