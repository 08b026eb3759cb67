/*
 * Type codes of the device's acknowledgement bodies that AckDataParser reads: the leading type byte
 * of a device-info or settings body, and the mode bytes some settings carry. Each fromValue falls
 * back to the first entry for an unknown byte, so a parser's when over the result stays exhaustive.
 * createAudioPacket builds the message that carries translation audio to the earbud, in the
 * layout of the device's messages: [AUDIO_DATA u16 BE][len u16 BE][channel][target][seq][Opus].
 */
package com.welmedex.ai.cmd.down

import java.nio.ByteBuffer

object DownstreamCommand {
    const val AUDIO_DATA = 0xAB10

    fun createAudioPacket(channel: Byte, target: Byte, seq: Byte, data: ByteArray): ByteArray =
        ByteBuffer.allocate(7 + data.size).putShort(AUDIO_DATA.toShort()).putShort((3 + data.size).toShort())
            .put(channel).put(target).put(seq).put(data).array()

    enum class DeviceInfoType(val value: Byte) {
        MAC_ADDRESS(0x01),
        CLIENT_ID(0x02),
        PRODUCT_MODEL(0x03),
        HARDWARE_REVISION(0x04),
        SOFTWARE_VERSION(0x05),
        DS_AND_DN(0x06),
        TWS_STATUS(0x07);

        companion object {
            fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: MAC_ADDRESS
        }
    }

    enum class SettingsType(val value: Byte) {
        BATTERY_LEVEL(0x01),
        EQ_MODE(0x02),
        CUSTOM_EQ_DATA(0x03),
        NOISE_CANCELLATION_SETTING(0x04),
        CUSTOM_BUTTON_SETTINGS(0x05),
        PAIRING_MODE(0x06),
        VAD_MODE(0x07);

        companion object {
            fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: BATTERY_LEVEL
        }
    }

    enum class EqMode(val value: Byte) {
        NORMAL(0x00),
        ROCK(0x01),
        POP(0x02),
        CLASSIC(0x03),
        JAZZ(0x04),
        CUSTOM(0x05);

        companion object {
            fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: NORMAL
        }
    }

    enum class NoiseMode(val value: Byte) {
        OFF(0x00),
        ON(0x01),
        TRANSPARENCY(0x02);

        companion object {
            fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: OFF
        }
    }

    enum class VadMode(val value: Byte) {
        OFF(0x00),
        ON(0x01);

        companion object {
            fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: OFF
        }
    }
}
