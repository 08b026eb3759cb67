/*
 * Maps weather-condition bytes 0 to 53 to named conditions. They are grouped as sky cover,
 * showers, rain, storms, transitional rain, snow, fog and haze, sand and dust, and temperature.
 * fromValue turns a received byte back into a constant.
 */
package com.welmedex.ai.casecmd

/**
 * 天气类型
 */
enum class WeatherType(val value: Byte) {
    /**
     * UNKNOWN is both code 0 and the result fromValue gives for any byte that has no constant.
     */
    UNKNOWN(0),                 // 未知

    SUNNY(1),                   // 晴
    CLOUDY(2),                  // 多云
    FEW_CLOUDS(3),              // 少云
    PARTLY_CLOUDY(4),           // 晴间多云
    OVERCAST(5),                // 阴

    SHOWER_RAIN(6),             // 阵雨
    HEAVY_SHOWER_RAIN(7),       // 强阵雨
    THUNDERSHOWER(8),           // 雷阵雨
    HEAVY_THUNDERSHOWER(9),     // 强雷阵雨
    THUNDERSHOWER_WITH_HAIL(10),// 雷阵雨伴有冰雹

    LIGHT_RAIN(11),             // 小雨
    MODERATE_RAIN(12),          // 中雨
    HEAVY_RAIN(13),             // 大雨
    EXTREME_RAIN(14),           // 极端降雨
    DRIZZLE(15),                // 毛毛雨/细雨

    STORM(16),                  // 暴雨
    HEAVY_STORM(17),            // 大暴雨
    SEVERE_STORM(18),           // 特大暴雨

    FREEZING_RAIN(19),          // 冻雨
    /**
     * Codes 20 to 24 name a range between two intensities rather than a single level.
     */
    LIGHT_TO_MODERATE_RAIN(20), // 小到中雨
    MODERATE_TO_HEAVY_RAIN(21), // 中到大雨
    HEAVY_TO_STORM_RAIN(22),    // 大到暴雨
    STORM_TO_HEAVY_STORM(23),   // 暴雨到大暴雨
    HEAVY_TO_SEVERE_STORM(24),  // 大暴雨到特大暴雨

    RAIN(25),                   // 雨

    LIGHT_SNOW(26),             // 小雪
    MODERATE_SNOW(27),          // 中雪
    HEAVY_SNOW(28),             // 大雪
    BLIZZARD(29),               // 暴雪

    SLEET(30),                  // 雨夹雪
    RAIN_AND_SNOW(31),          // 雨雪天气
    SHOWER_SNOW(32),            // 阵雪
    SNOW_FLURRY(33),            // 阵雪
    LIGHT_TO_MODERATE_SNOW(34), // 小到中雪
    MODERATE_TO_HEAVY_SNOW(35), // 中到大雪
    HEAVY_TO_BLIZZARD(36),      // 大到暴雪
    SNOW(37),                   // 雪

    MIST(38),                   // 薄雾
    FOGGY(39),                  // 雾
    HAZE(40),                   // 霾

    SAND(41),                   // 扬沙
    DUST(42),                   // 浮尘
    SANDSTORM(43),              // 沙尘暴
    HEAVY_SANDSTORM(44),        // 强沙尘暴

    FOG(45),                    // 浓雾
    HEAVY_FOG(46),              // 强浓雾
    MODERATE_HAZE(47),          // 中度霾
    HEAVY_HAZE(48),             // 重度霾
    SEVERE_HAZE(49),            // 严重霾

    SUPER_HEAVY_FOG(50),        // 大雾
    EXTREME_FOG(51),            // 特强浓雾

    /**
     * Codes 52 and 53 describe temperature rather than precipitation or visibility.
     */
    HOT(52),                    // 热
    COLD(53);                   // 冷

    companion object {
        /**
         * 从字节值获取天气类型枚举
         */
        fun fromValue(value: Byte): WeatherType {
            // This searches all constants in order, and since the codes are unique at most one
            // matches. For example, 12 gives MODERATE_RAIN, while 54 gives UNKNOWN, and so does a
            // wire byte 0xC8, which is read as -56.
            return values().find { it.value == value } ?: UNKNOWN
        }
    }
}
