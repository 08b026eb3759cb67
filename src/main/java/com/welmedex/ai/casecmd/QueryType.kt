/*
 * Maps each query kind to a one-byte code; fromValue scans the entries and returns VERSION_INFO
 * for any unmatched byte, such as 0x0A.
 */
package com.welmedex.ai.casecmd

enum class QueryType(val value: Byte) {
    VERSION_INFO(0x00),
    DEVICE_STATUS(0x01),
    DEVICE_BATTERY(0x02),
    HEADSET_NAME_ADDRESS(0x03),
    SCREEN_RESOLUTION_FEATURES(0x04),
    CURRENT_WALLPAPER_INFO(0x05),
    LANGUAGE_CONFIG(0x06),
    FILE_TRANSFER_PATH_CONFIG(0x07),
    DEVICE_REMAINING_CAPACITY(0x08),
    CONTACTS_INFO(0x09),
    CURRENT_BACKGROUND_WALLPAPER(0x0D);
    
    companion object {
        fun fromValue(value: Byte) = values().find { it.value == value } ?: VERSION_INFO
    }
}
