/*
 * Names the kind of file being transferred with one byte.
 */
package com.welmedex.ai.casecmd

/**
 * 文件传输类型
 */
enum class FileTransferType(val value: Byte) {
    MUSIC(0x00),
    PICTURE(0x01),
    LYRICS(0x02);

    companion object {
        /**
         * Unrecognised bytes decode as MUSIC, the 0x00 entry.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: MUSIC
    }
}
