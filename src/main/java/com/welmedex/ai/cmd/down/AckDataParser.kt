/*
 * Decodes acknowledgement frames from the device into AckData values. parse reads a 4-byte
 * big-endian header, which holds the command id and then the body length, and checks that the
 * array holds the declared body. It then hands the same ByteBuffer, positioned just past the
 * header, to one body parser chosen by the command id. Device-info and settings bodies start with
 * a type byte that selects their layout, while the other command ids carry a single byte that is
 * wrapped unchanged. Header failures and exceptions raised while reading a body are both returned
 * as AckData.AckError carrying the command id.
 */
package com.welmedex.ai.cmd.down

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 应答数据解析器
 * 负责解析设备发送的各种应答数据
 */
class AckDataParser {
    
    /**
     * 解析应答数据
     * 
     * @param data 应答数据字节数组
     * @return 解析后的应答数据对象
     */
    fun parse(data: ByteArray): AckData {
        // Fewer than 4 bytes cannot hold the header. The id -1 is used here because any real id,
        // masked to 16 bits, falls in 0..65535.
        if (data.size < 4) return errorResult(-1, "数据长度不足")
        
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Masking turns the signed short into an unsigned id, so bytes AA 05 give 0xAA05 (43525).
        // Without the mask they would give -21755, which matches no branch.
        val commandId = buffer.short.toInt() and 0xFFFF
        val length = buffer.short.toInt() and 0xFFFF
        
        // Only a shorter array is rejected, and bytes after the declared body are cut off by the
        // limit. For example, AA 05 00 01 32 has size 5 = 4 + 1 and reaches parseVolume with the
        // buffer at 0x32.
        if (data.size < 4 + length) return errorResult(commandId, "数据长度不匹配")
        buffer.limit(4 + length)

        // The body parsers read from the buffer position up to the end of the declared body. A
        // length of 0 still reaches them, and a get on an exhausted buffer throws
        // BufferUnderflowException.
        return try {
            when (commandId) {
                0xAA01 -> parseDeviceInfo(buffer)
                0xAA02 -> parseSettings(buffer)
                0xAA20 -> parseByteValue(buffer)
                0xAA21 -> parseTypeValue(buffer)
                0xAA03 -> parseFlag(buffer)
                0xAA04 -> parseLevel(buffer)
                0xAA05 -> parseVolume(buffer)
                0xAA06 -> parsePower(buffer)
                0xAA07 -> parseToggle(buffer)
                0xAA08 -> parseSensor(buffer)
                0xAA09 -> parseStatus(buffer)
                0xAA0A -> parseCounter(buffer)
                0xAA0B -> parseMode(buffer)
                else -> errorResult(commandId, "未知指令")
            }
        } catch (e: Exception) {
            // Any exception from a body parser, such as underflow on a truncated body, becomes an
            // error result tagged with the already-parsed command id.
            errorResult(commandId, "竟加命令解析: ${e.message}")
        }
    }
    
    /**
     * 构建错误结果对象
     */
    fun errorResult(commandId: Int, errorMessage: String): AckData.AckError {
        return AckData.AckError(commandId, errorMessage)
    }
    
    // ==================== 解析方法 ====================
    
    /**
     * 解析设备信息应答
     */
    fun parseDeviceInfo(buffer: ByteBuffer): AckData {
        // The first body byte selects the info type, and the type decides how many of the
        // following bytes are read.
        val typeValue = buffer.get()
        val type = DownstreamCommand.DeviceInfoType.fromValue(typeValue)
        
        return when (type) {
            DownstreamCommand.DeviceInfoType.MAC_ADDRESS -> {
                // A MAC address is a fixed 6 bytes, giving a 12-character string such as
                // 0A1B2C3D4E5F. If fewer than 6 bytes remain, get throws and parse returns an
                // error.
                val macBytes = readHexString(buffer, 6)
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.MAC_ADDRESS, macBytes)
            }
            DownstreamCommand.DeviceInfoType.CLIENT_ID -> {
                // Variable-length fields take every byte left in the declared body. They are
                // returned as hex text, not as decoded characters.
                val idBytes = readHexString(buffer, buffer.remaining())
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.CLIENT_ID, idBytes)
            }
            DownstreamCommand.DeviceInfoType.PRODUCT_MODEL -> {
                val modelBytes = readHexString(buffer, buffer.remaining())
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.PRODUCT_MODEL, modelBytes)
            }
            DownstreamCommand.DeviceInfoType.HARDWARE_REVISION -> {
                val revisionBytes = readHexString(buffer, buffer.remaining())
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.HARDWARE_REVISION, revisionBytes)
            }
            DownstreamCommand.DeviceInfoType.SOFTWARE_VERSION -> {
                val versionBytes = readHexString(buffer, buffer.remaining())
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.SOFTWARE_VERSION, versionBytes)
            }
            DownstreamCommand.DeviceInfoType.DS_AND_DN -> {
                val dsAndDnBytes = readHexString(buffer, buffer.remaining())
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.DS_AND_DN, dsAndDnBytes)
            }
            DownstreamCommand.DeviceInfoType.TWS_STATUS -> {
                val statusByte = buffer.get()
                // The status byte is kept as signed decimal text, so 0x01 becomes "1" and 0xFF
                // becomes "-1".
                AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.TWS_STATUS, statusByte.toString())
            }
        }
    }
    
    /**
     * Reads a hex string of the specified length from the buffer.
     */
    fun readHexString(buffer: ByteBuffer, length: Int): String {
        val bytes = ByteArray(length)
        // This throws BufferUnderflowException when fewer than length bytes remain.
        buffer.get(bytes)
        // Each byte becomes two uppercase hex digits. The formatter treats a negative Byte as
        // unsigned, so the bytes 0x0A and 0xFF give "0AFF".
        return bytes.joinToString("") { "%02X".format(it) }
    }
    
    /**
     * 解析设置应答
     */
    fun parseSettings(buffer: ByteBuffer): AckData {
        // As in parseDeviceInfo, a leading type byte picks the layout of the rest of the body.
        val typeValue = buffer.get()
        val type = DownstreamCommand.SettingsType.fromValue(typeValue)
        
        return when (type) {
            DownstreamCommand.SettingsType.BATTERY_LEVEL -> {
                // The body holds three unsigned bytes in left, right, case order. The 0xFF mask
                // keeps 0xC8 as 200 instead of -56.
                val leftBattery = (buffer.get().toInt() and 0xFF)
                val rightBattery = (buffer.get().toInt() and 0xFF)
                val caseBattery = (buffer.get().toInt() and 0xFF)
                AckData.BatteryLevelAck(leftBattery, rightBattery, caseBattery)
            }
            DownstreamCommand.SettingsType.EQ_MODE -> {
                val mode = DownstreamCommand.EqMode.fromValue(buffer.get())
                AckData.EqModeAck(mode)
            }
            DownstreamCommand.SettingsType.CUSTOM_EQ_DATA -> {
                // Custom EQ data is exactly 10 raw bytes, kept unformatted; a shorter body throws
                // and becomes an error result.
                val eqData = ByteArray(10)
                buffer.get(eqData)
                AckData.CustomEqDataAck(eqData)
            }
            DownstreamCommand.SettingsType.NOISE_CANCELLATION_SETTING -> {
                val mode = DownstreamCommand.NoiseMode.fromValue(buffer.get())
                AckData.NoiseModeAck(mode)
            }
            DownstreamCommand.SettingsType.CUSTOM_BUTTON_SETTINGS -> {
                // The button settings take every remaining body byte as hex text.
                val buttonBytes = readHexString(buffer, buffer.remaining())
                AckData.CustomButtonAck(buttonBytes)
            }
            DownstreamCommand.SettingsType.PAIRING_MODE -> {
                // Pairing mode is kept as an unsigned int from 0 to 255 rather than mapped to an
                // enum.
                val mode = buffer.get().toInt() and 0xFF
                AckData.PairingModeAck(mode)
            }
            DownstreamCommand.SettingsType.VAD_MODE -> {
                val mode = DownstreamCommand.VadMode.fromValue(buffer.get())
                AckData.VadModeAck(mode)
            }
        }
    }
    
    /**
     * 解析状态应答
     */
    fun parseStatus(buffer: ByteBuffer): AckData.AckStatus {
        // Command 0xAA09 lands here, and the single byte is passed on signed and unchanged.
        val status = buffer.get()
        return AckData.AckStatus(status)
    }

    /**
     * 解析单字节值应答
     */
    fun parseByteValue(buffer: ByteBuffer): AckData {
        // Command 0xAA20 lands here. Only one byte is read, and it keeps its sign.
        val value = buffer.get()
        return AckData.AckByteValue(value)
    }

    /**
     * 解析 Type+Value 应答
     */
    fun parseTypeValue(buffer: ByteBuffer): AckData {
        // Command 0xAA21 lands here. Only one byte is read, and any further body bytes stay
        // unread.
        val value = buffer.get()
        return AckData.AckTypeValue(value)
    }
    
    /**
     * 解析模式应答
     */
    fun parseMode(buffer: ByteBuffer): AckData.AckFlag {
        // Command 0xAA0B lands here, and its byte is returned as AckData.AckFlag.
        val mode = buffer.get()
        return AckData.AckFlag(mode)
    }
    
    /**
     * 解析开关应答
     */
    fun parseToggle(buffer: ByteBuffer): AckData.AckCode {
        // Command 0xAA07 lands here, and its byte is returned as AckData.AckCode.
        val status = buffer.get()
        return AckData.AckCode(status)
    }
    
    /**
     * 解析等级应答
     */
    fun parseLevel(buffer: ByteBuffer): AckData.AckMode {
        // Command 0xAA04 lands here, and its byte is returned as AckData.AckMode.
        val level = buffer.get()
        return AckData.AckMode(level)
    }
    
    /**
     * 解析标志应答
     */
    fun parseFlag(buffer: ByteBuffer): AckData.AckToggle {
        // Command 0xAA03 lands here, and its byte is returned as AckData.AckToggle.
        val flag = buffer.get()
        return AckData.AckToggle(flag)
    }
    
    /**
     * 解析电量应答
     */
    fun parsePower(buffer: ByteBuffer): AckData.AckLevel {
        // Command 0xAA06 lands here, and its byte is returned as AckData.AckLevel.
        val power = buffer.get()
        return AckData.AckLevel(power)
    }
    
    /**
     * 解析音量应答
     */
    fun parseVolume(buffer: ByteBuffer): AckData.AckPower {
        // Command 0xAA05 lands here, and its byte is returned as AckData.AckPower.
        val volume = buffer.get()
        return AckData.AckPower(volume)
    }
    
    /**
     * 解析传感器应答
     */
    fun parseSensor(buffer: ByteBuffer): AckData.AckVolume {
        // Command 0xAA08 lands here, and its byte is returned as AckData.AckVolume.
        val state = buffer.get()
        return AckData.AckVolume(state)
    }
    
    /**
     * 解析计数应答
     */
    fun parseCounter(buffer: ByteBuffer): AckData.AckSensor {
        // Command 0xAA0A lands here. Its byte keeps its sign, so 0x80 is -128, and it is returned
        // as AckData.AckSensor.
        val count = buffer.get()
        return AckData.AckSensor(count)
    }
}
