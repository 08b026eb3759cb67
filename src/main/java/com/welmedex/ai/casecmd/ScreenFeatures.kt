/*
 * Builds the case's request messages [cmd u16 BE][len u16 BE][payload]. A query is QUERY with the
 * QueryType byte; each setting has its own id 0x00XX, answered by the status reply 0xAAXX (0x00 =
 * success); the AI and audio sends use ScoProtocolEncoder's ids and message. Enums go as their
 * byte, numbers as one byte unless noted, text as UTF-8 (a length byte before each contact field).
 */
package com.welmedex.ai.casecmd

import com.welmedex.ai.scocmd.ScoProtocolEncoder
import java.nio.ByteBuffer

object ScreenFeatures {
    /**
     * These ids are 0x0001..0x0009, 0x0030, 0x0042, 0x0043, 0x0048 and 0x0080, all outside
     * ScoProtocolEncoder's 0x0050..0x0054, so no id carries two meanings in the shared message
     * layout.
     */
    const val COLOR = 0x0001
    const val LANGUAGE = 0x0002
    const val INT_SETTING = 0x0003
    const val INDEX_SETTING = 0x0004
    const val NOISE_MODE = 0x0005
    const val WALLPAPER_MODE = 0x0006
    const val EQ_MODE = 0x0007
    const val FIND_HEADSET = 0x0008
    const val WALLPAPER_NAME = 0x0009
    const val CONTACTS = 0x0030
    const val WEATHER = 0x0042
    const val FILE_TRANSFER = 0x0043
    const val STRING_DATA = 0x0048
    const val QUERY = 0x0080

    /**
     * Each Int is cut to its low byte by toByte, so values outside 0..255 wrap:
     * packet(INT_SETTING, 300) gives 00 03 00 01 2C, since 300 is 0x12C.
     */
    private fun packet(cmd: Int, vararg bytes: Int): ByteArray =
        ScoProtocolEncoder.message(cmd, ByteArray(bytes.size) { bytes[it].toByte() })

    private fun utf8(text: String) = text.toByteArray(Charsets.UTF_8)

    /**
     * A query carries only its type byte, so every query message is five bytes long: 00 80 00 01
     * followed by the QueryType value.
     */
    fun buildQuery(type: QueryType): ByteArray? = packet(QUERY, type.value.toInt())

    /**
     * Uses the same id and byte order as ScoProtocolEncoder.encodeDialogState, but is built from
     * the case's AIDialogState and AIEmotion types.
     */
    fun buildAiDialog(state: AIDialogState, emotion: AIEmotion): ByteArray? =
        packet(ScoProtocolEncoder.DIALOG_STATE, state.value.toInt(), emotion.value.toInt())

    fun buildAiFunction(type: AIFunctionType, state: AIFunctionState): ByteArray? =
        packet(ScoProtocolEncoder.FUNCTION_STATE, type.value.toInt(), state.value.toInt())

    fun buildAudioControl(control: AIAudioControl, codecType: AIAudioCodecType): ByteArray? =
        packet(ScoProtocolEncoder.AUDIO_CONTROL, control.value.toInt(), codecType.value.toInt())

    /**
     * The data is sent unchanged as the payload; message writes only the low 16 bits of its size,
     * so one packet holds at most 65535 bytes of audio.
     */
    fun buildAudioData(data: ByteArray): ByteArray? = ScoProtocolEncoder.message(ScoProtocolEncoder.AUDIO_DATA, data)

    /** Screen width and height go as u16 BE. */
    fun buildCurrentFunction(
        function: CurrentFunction, textSource: TextSource, i: Int, screenW: Int, screenH: Int, zoomC: Int,
        currentIndex: Int, funcNum: Int, progressFormat: Int, progress: Boolean, progress1: Int, progress2: Int,
        wifiStatus: Boolean, battery: Int, text: String
    ): ByteArray? = ScoProtocolEncoder.message(
        ScoProtocolEncoder.TEXT,
        ByteBuffer.allocate(15).put(function.value).put(textSource.value).put(i.toByte())
            .putShort(screenW.toShort()).putShort(screenH.toShort()).put(zoomC.toByte()).put(currentIndex.toByte())
            .put(funcNum.toByte()).put(progressFormat.toByte()).put((if (progress) 1 else 0).toByte()).put(progress1.toByte())
            .put(progress2.toByte()).put((if (wifiStatus) 1 else 0).toByte()).array() + battery.toByte() + utf8(text)
    )

    /**
     * The index byte comes first and the text fills the rest of the payload with no length of its
     * own: (2, "hi") gives payload 02 68 69 and length 3.
     */
    fun buildStringData(functionIndex: Int, text: String): ByteArray? =
        ScoProtocolEncoder.message(STRING_DATA, byteArrayOf(functionIndex.toByte()) + utf8(text))

    fun buildIntSetting(value: Int): ByteArray? = packet(INT_SETTING, value)

    fun buildIndexSetting(index: Int): ByteArray? = packet(INDEX_SETTING, index)

    /**
     * Five one-byte fields in this order: mode, content1, dialMode, content2, content3.
     */
    fun buildWallpaperMode(mode: WallpaperMode, content1: Int, dialMode: DialMode, content2: Int, content3: Int): ByteArray? =
        packet(WALLPAPER_MODE, mode.value.toInt(), content1, dialMode.value.toInt(), content2, content3)

    /**
     * The name is raw UTF-8 with no length byte or terminator; the header length alone bounds it.
     */
    fun buildWallpaperName(name: String): ByteArray? = ScoProtocolEncoder.message(WALLPAPER_NAME, utf8(name))

    /**
     * The leading byte is the count argument, not contacts.size, so the two can differ, and each
     * field's length byte wraps above 255 bytes. For count 1 and [("ab", "12")] the payload is 01
     * 02 61 62 02 31 32; an empty list leaves only the count byte.
     */
    fun buildContacts(count: Int, contacts: List<Pair<String, String>>): ByteArray? =
        ScoProtocolEncoder.message(
            CONTACTS,
            contacts.fold(byteArrayOf(count.toByte())) { acc, (name, number) ->
                acc + utf8(name).size.toByte() + utf8(name) + utf8(number).size.toByte() + utf8(number)
            }
        )

    /**
     * Eight bytes: colorType, then r, g, b for the first colour and r2, g2, b2, a2 for the second,
     * which is the only one with alpha.
     */
    fun buildColorSetting(colorType: Byte, r: Int, g: Int, b: Int, r2: Int, g2: Int, b2: Int, a2: Int): ByteArray? =
        packet(COLOR, colorType.toInt(), r, g, b, r2, g2, b2, a2)

    fun buildNoiseMode(mode: NoiseMode): ByteArray? = packet(NOISE_MODE, mode.value.toInt())

    fun buildEqMode(mode: EqMode): ByteArray? = packet(EQ_MODE, mode.value.toInt())

    /**
     * Like the noise, EQ and language builders around it, this sends the enum's byte as the whole
     * payload.
     */
    fun buildFindHeadset(mode: FindHeadsetMode): ByteArray? = packet(FIND_HEADSET, mode.value.toInt())

    fun buildLanguage(language: DeviceLanguage): ByteArray? = packet(LANGUAGE, language.value.toInt())

    /** Temperatures go as signed bytes, the hourly ones after their count; pm25 and year as u16 BE. */
    fun buildWeather(
        currentTemp: Int, lowestTemp: Int, highestTemp: Int, weatherType: WeatherType, hourlyTemperatures: List<Int>,
        currentIndex: Int, maxIndex: Int, pm25: Int, year: Int, windDirection: WindDirection, windSpeedLevel: Int,
        daysUntilActivity: Int, cityName: String?
    ): ByteArray? = ScoProtocolEncoder.message(
        WEATHER,
        byteArrayOf(currentTemp.toByte(), lowestTemp.toByte(), highestTemp.toByte(), weatherType.value,
            hourlyTemperatures.size.toByte()) +
            ByteArray(hourlyTemperatures.size) { hourlyTemperatures[it].toByte() } +
            ByteBuffer.allocate(9).put(currentIndex.toByte()).put(maxIndex.toByte()).putShort(pm25.toShort())
                .putShort(year.toShort()).put(windDirection.value).put(windSpeedLevel.toByte())
                .put(daysUntilActivity.toByte()).array() +
            utf8(cityName ?: "")
    )

    fun buildFileTransfer(type: FileTransferType): ByteArray? = packet(FILE_TRANSFER, type.value.toInt())
}
