/*
 * Maps storage media to byte codes; fromValue falls back to FLASH for unmatched bytes, such as
 * 0x04.
 */
package com.welmedex.ai.casecmd

enum class StorageType(val value: Byte) {
    USB(0x00), SD_0(0x01), SD_1(0x02), FLASH(0x03), FLASH2(0x05), FLASH3(0x06);
    
    companion object {
        fun fromValue(value: Byte) = values().find { it.value == value } ?: FLASH
    }
}
