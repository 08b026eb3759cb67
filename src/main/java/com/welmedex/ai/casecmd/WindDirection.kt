/*
 * Maps wind-direction bytes 0x01 to 0x08, going clockwise from north in 45-degree steps.
 */
package com.welmedex.ai.casecmd

/**
 * 风向
 */
enum class WindDirection(val value: Byte) {
    NORTH(0x01),        // 北风
    NORTHEAST(0x02),    // 东北风
    EAST(0x03),         // 东风
    SOUTHEAST(0x04),    // 东南风
    SOUTH(0x05),        // 南风
    SOUTHWEST(0x06),    // 西南风
    WEST(0x07),         // 西风
    NORTHWEST(0x08);    // 西北风

    companion object {
        fun fromValue(value: Byte): WindDirection {
            // Byte 0 and any unlisted byte fall back to NORTH, so such input reads the same as a
            // real 0x01.
            return values().find { it.value == value } ?: NORTH
        }
    }
}
