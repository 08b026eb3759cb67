/*
 * Decodes one framed message from the case: a big-endian header holding a 2-byte command code and
 * a 2-byte payload length, then the payload. parse checks the array holds the header and the
 * declared payload, then dispatches on the command to a private handler that rewinds the shared
 * ByteBuffer to offset 4 and reads its own layout into a ParseResult subtype. Some handlers
 * tolerate short payloads through readOptionalByte defaults; others use fixed reads that throw,
 * and parse turns those exceptions into an ErrorResult tagged with the command. No state survives
 * between calls, since each call wraps its own buffer.
 */
package com.welmedex.ai.casecmd

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 数据格式：[命令码(2 bytes)][数据长度(2 bytes)][数据内容]
 */
class ScreenCaseDataParser {
    /**
     * 解析主入口函数
     * @param data 接收到的字节数据
     * @return 解析后的结构化数据
     */
    fun parse(data: ByteArray): ParseResult {
        // With fewer than 4 header bytes no command can be read, so the error carries -1 in place
        // of a command code.
        if (data.size < 4) {
            return ParseResult.ErrorResult(-1, "数据长度不足")
        }
        
        // Header fields are big-endian; reading both leaves the cursor at offset 4, where every
        // handler's payload starts.
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val command = buffer.short.toUShort().toInt() // 无符号转换：0x0000-0xFFFF
        // Read as unsigned 0..65535, so a length field of 0xFFFF means 65535 rather than -1.
        val dataLength = buffer.short.toUShort().toInt()
        
        // Only a shortfall is rejected: with a length field of 3, a 6-byte array fails (expected
        // 7), while an array longer than 4 + dataLength passes and handlers that scan to the end,
        // such as parseRawPayload, see the extra bytes.
        if (data.size < 4 + dataLength) {
            return ParseResult.ErrorResult(command, "数据长度不匹配, 期望: ${4 + dataLength}, 实际: ${data.size}")
        }
        
        // Fixed-size ByteBuffer reads throw BufferUnderflowException on a short payload; the catch
        // below turns that into an ErrorResult instead of letting it escape.
        return try {
            when (command) {
                0xAA80 -> parseVersionInfo(buffer)
                0xAA81 -> parseDeviceStatus(buffer)
                0xAA82 -> parseBatteryLevel(buffer)
                0xAA83 -> parseHeadsetAddressName(buffer)
                0xAA84 -> parseScreenResolutionFeatures(buffer)
                0xAA85 -> parseScreenInfo(buffer)
                0xAA86 -> parseSingleFlag(buffer)
                0xAA87 -> parseFeatureFlags(buffer)
                0xAA88 -> parseStorageConfig(buffer)
                0xAA89 -> parseCapacity(buffer)
                
                0xAA90 -> parsePairList(buffer)
                0xAA91 -> parseNameList(buffer)
                0xAA92 -> parseRawPayload(buffer)
                0xAA93 -> parseBoolFlag(buffer)
                0xAA94 -> parseBoolState(buffer)
                
                // These status replies share one decoder, which receives the command so the result
                // records which request it answers.
                0xAA01, 0xAA02, 0xAA03, 0xAA04, 0xAA05, 0xAA06, 0xAA07, 0xAA08, 0xAA09,
                0xAA30, 0xAA42, 0xAA43, 0xAA48, 0xAA49,
                0xAA50, 0xAA51, 0xAA52, 0xAA53, 0xAA54 -> parseStateWithCode(command, buffer)
                
                else -> ParseResult.ErrorResult(
                    command, 
                    "未知命令码: 0x${command.toString(16).uppercase()}"
                )
            }
        } catch (e: Exception) {
            // If the exception has no message, the template inserts the text null.
            ParseResult.ErrorResult(command, "解析异常: ${e.message}")
        }
    }
    
    // ================ 各命令解析函数 ================
    /**
     * 解析扩展消息 (0xAA92)
     * 结构: [Common Header] + [Raw Payload]
     */
    private fun parseRawPayload(buffer: ByteBuffer): ParseResult {
        // Each handler rewinds to offset 4 itself, so it reads correctly wherever the cursor was
        // left; here every remaining byte is copied, which makes the payload size the bytes
        // present rather than the header's length field.
        buffer.position(4)
        val rawBytes = ByteArray(buffer.remaining())
        buffer.get(rawBytes)
        return ParseResult.RawPayloadResult(RawPayload(rawBytes))
    }
    
    /**
     * 解析布尔状态消息 (0xAA94)
     * 结构: [Common Header] + [Boolean Value: 1 byte]
     */
    private fun parseBoolState(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        // A missing value byte defaults to 0xFF and so yields false, letting an empty payload
        // still produce a result.
        val value = readOptionalByte(buffer) ?: 0xFF.toByte()
        // Only 0x00 means true; any other byte is false.
        return ParseResult.BoolStateResult(BoolState(value == 0x00.toByte()))
    }
    
    /**
     * 解析布尔标志消息 (0xAA93)
     * 结构: [Common Header] + [Boolean Value: 1 byte]
     */
    private fun parseBoolFlag(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        // Unlike parseBoolState, a missing byte here throws and ends as an ErrorResult from parse.
        val value = buffer.get()
        return ParseResult.BoolFlagResult(BoolFlag(value == 0x00.toByte()))
    }
    
    /**
     * 解析带命令码的状态应答 (0xAA01-0xAA09, 0xAA30, 0xAA42-0xAA54)
     * 结构: [Common Header] + [State Value: 1 byte]，0 表示成功
     */
    private fun parseStateWithCode(command: Int, buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        // A missing state byte becomes 0xFF and is reported as failure; 0x00 is the only success
        // value.
        val value = readOptionalByte(buffer) ?: 0xFF.toByte()
        return ParseResult.StateResult(StateData(command, value == 0x00.toByte()))
    }
    
    /**
     * 解析名称列表 (0xAA91)
     */
    private fun parseNameList(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        // Declared count byte, stored as given and never compared with the names actually decoded.
        val listCount = buffer.get().toUByte().toInt()
        
        // 1. 解析第一个热点名称（固定10字节）
        val firstHotspotBytes = ByteArray(10)
        // Fixed read: fewer than 10 bytes after the count byte throws, and parse returns an
        // ErrorResult.
        buffer.get(firstHotspotBytes)
        // Only trailing NUL padding is removed, so a name shorter than its 10-byte slot loses its
        // zero fill.
        val firstHotspot = String(firstHotspotBytes, Charsets.UTF_8)
            .trimEnd('\u0000')
        
        // 2. 解析其他热点名称（每个10字节）
        val otherNames = mutableListOf<String>()
        // Whole 10-byte slots only: with 25 bytes left, two names are read and the final 5 bytes
        // are ignored.
        while (buffer.remaining() >= 10) {
            val nameBytes = ByteArray(10)
            buffer.get(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
                .trimEnd('\u0000')
            // Blank slots are dropped, so otherNames can be shorter than totalCount minus one.
            if (name.isNotEmpty()) otherNames.add(name)
        }
        
        return ParseResult.ContactsResult(
            ContactsInfo(
                totalCount = listCount,
                firstHotspot = firstHotspot,
                otherNames = otherNames
            )
        )
    }
    
    /**
     * 解析蓝牙列表 (0xAA90)
     */
    private fun parsePairList(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        val count = buffer.get().toUByte().toInt() // 存储总数
        
        // 使用可变列表动态存储解析结果
        val list = mutableListOf<Pair<String, String>>()
        
        // 循环解析所有蓝牙条目（每条40字节）
        val entryCount = buffer.remaining() / 40
        // The entry count comes from the bytes present, not from count: 85 remaining bytes give 2
        // entries, each a 20-byte address then a 20-byte name, with 5 bytes left unread.
        repeat(entryCount) {
            if (buffer.remaining() >= 40) {
                // 解析地址
                val addrBytes = ByteArray(20)
                buffer.get(addrBytes)
                // The address is kept as NUL-trimmed text, unlike parseHeadsetAddressName, which
                // formats 6 raw bytes as hex.
                val address = String(addrBytes, Charsets.UTF_8).trimEnd('\u0000')
                
                // 解析名称
                val nameBytes = ByteArray(20)
                buffer.get(nameBytes)
                val name = String(nameBytes, Charsets.UTF_8).trimEnd('\u0000')
                
                // 添加到结果列表
                if (address.isNotEmpty() || name.isNotEmpty()) {
                    // An entry is kept when either field is non-blank; only a slot with both
                    // fields blank is skipped.
                    list.add(Pair(address, name))
                }
            }
        }
        
        // totalCount is the declared number from the payload and may differ from list.size.
        return ParseResult.HeadsetListResult(
            HeadsetNameList(
                totalCount = count,
                list = list
            )
        )
    }
    
    /**
     * 解析屏幕信息 (0xAA85)
     * 结构: [Common Header] + [Screen Info (7 bytes)]
     */
    private fun parseScreenInfo(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        // Three unsigned bytes followed by a big-endian signed 32-bit int, 7 bytes in all; any
        // shortfall throws and is reported by parse.
        return ParseResult.ScreenInfoResult(
            ScreenInfo(
                songListSize = buffer.get().toUByte().toInt(),    // 歌曲列表大小
                wallpaperListSize = buffer.get().toUByte().toInt(), //图片列表大小
                currentIndex = buffer.get().toUByte().toInt(),    // 当前索引
                currentPosition = buffer.int // 当前播放位置
            )
        )
    }
    
    /**
     * 解析电池电量 (0xAA82)
     * 结构: [Common Header] + [Battery Level (3 bytes)]
     */
    private fun parseBatteryLevel(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过命令头
        
        // 检查剩余数据长度
        if (buffer.remaining() < 3) {
            // A short battery payload is returned as an error result here rather than thrown, so
            // its message states the expected and actual sizes.
            return ParseResult.ErrorResult(
                0xAA82,
                "Battery data insufficient: expected 3 bytes, actual ${buffer.remaining()} bytes"
            )
        }
        
        // Each level is read as unsigned, so a byte of 0xFF becomes 255 rather than -1.
        return ParseResult.BatteryLevelResult(
            BatteryLevel(
                caseLevel = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0,  // 充电盒电量百分比
                leftLevel = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0,  // 左耳机电量百分比
                rightLevel = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0  // 右耳机电量百分比
            )
        )
    }
    
    /**
     * 解析容量信息 (0xAA89)
     * 结构: [Common Header] + [Capacity Data (8 bytes)]
     */
    private fun parseCapacity(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        // Each 32-bit field is masked into an unsigned Long: bytes FF FF FF FF give 4294967295
        // instead of -1; fewer than 8 bytes throws.
        return ParseResult.CapacityResult(
            CapacityData(
                totalBytes = buffer.int.toLong() and 0xFFFFFFFFL,  // 总字节数 (无符号)
                freeBytes = buffer.int.toLong() and 0xFFFFFFFFL    // 可用字节数 (无符号)
            )
        )
    }
    
    /**
     * 解析设备状态 (0xAA81)
     * 结构: [Common Header] + [Device Status (16 bytes)]
     *
     * 这里采用“尽力解析”策略：
     * - 从 payload 起始按协议顺序读取
     * - 若字段缺失 / 枚举值无法识别，则使用默认值
     * - 不因为尾部字段缺失而丢弃整条状态包
     */
    private fun parseDeviceStatus(buffer: ByteBuffer): ParseResult {
        buffer.position(4)
        
        // 检查最小长度：至少需要 3 bytes
        val remaining = buffer.remaining()
        // Only the first three fields are mandatory; after them each missing byte takes the
        // default written beside its field.
        if (remaining < 3) {
            return ParseResult.ErrorResult(
                0xAA81,
                "Device status data too short: expected at least 3 bytes, actual $remaining bytes"
            )
        }
        
        // Kotlin evaluates these arguments in written order and every readOptionalByte advances
        // the cursor, so the field order here is the wire order; moving one line would shift each
        // later field onto the wrong byte.
        val deviceStatus = DeviceStatus(
            leftEarConnect = (readOptionalByte(buffer)?.let { DeviceConnectState.fromValue(it) }
                ?: DeviceConnectState.DISCONNECTED),
            rightEarConnect = (readOptionalByte(buffer)?.let { DeviceConnectState.fromValue(it) }
                ?: DeviceConnectState.DISCONNECTED),
            headsetPlayStatus =  (readOptionalByte(buffer)?.let { HeadsetPlayState.fromValue(it) }
                ?: HeadsetPlayState.PAUSED),
            leftEarCharging = (readOptionalByte(buffer)?.let { ChargeState.fromValue(it) }
                ?: ChargeState.NOT_CHARGING),
            rightEarCharging = (readOptionalByte(buffer)?.let { ChargeState.fromValue(it) }
                ?: ChargeState.NOT_CHARGING),
            caseCharging = (readOptionalByte(buffer)?.let { ChargeState.fromValue(it) }
                ?: ChargeState.NOT_CHARGING),
            leftEarFindState = (readOptionalByte(buffer)?.let { FindState.fromValue(it) }
                ?: FindState.NOT_FINDING),
            rightEarFindState = (readOptionalByte(buffer)?.let { FindState.fromValue(it) }
                ?: FindState.NOT_FINDING),
            caseLidState = (readOptionalByte(buffer)?.let { CaseLidState.fromValue(it) }
                ?: CaseLidState.CLOSED),
            batteryState = (readOptionalByte(buffer)?.let { BatteryState.fromValue(it) }
                ?: BatteryState.NORMAL),
            volumeLevel = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0,
            noiseMode = (readOptionalByte(buffer)?.let { NoiseMode.fromValue(it) }
                ?: NoiseMode.OFF),
            eqMode = (readOptionalByte(buffer)?.let { EqMode.fromValue(it) }
                ?: EqMode.NORMAL),
            autoMuteStatus = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 1,
            phoneVolume = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0,
            currentLanguage = (readOptionalByte(buffer)?.let { DeviceLanguage.fromValue(it) }
                ?: DeviceLanguage.SIMPLIFIED_CHINESE)
        )
        
        return ParseResult.DeviceStatusResult(deviceStatus)
    }

    /**
     * Returns null at the end of the buffer instead of throwing, which is what lets the tolerant
     * handlers substitute defaults.
     */
    private fun readOptionalByte(buffer: ByteBuffer): Byte? {
        return if (buffer.hasRemaining()) buffer.get() else null
    }
    
    /**
     * 解析版本信息 (0xAA80)
     * 结构: [Common Header] + [Version Data (4 bytes)]
     */
    private fun parseVersionInfo(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过命令头
        
        // 检查剩余数据长度
        if (buffer.remaining() < 4) {
            return ParseResult.ErrorResult(
                0xAA80,
                "Version data insufficient: expected 4 bytes, actual ${buffer.remaining()} bytes"
            )
        }
        
        // Two big-endian unsigned 16-bit values: bytes 00 01 00 02 give major 1 and minor 2.
        return ParseResult.VersionResult(
            VersionData(
                major = buffer.short.toUShort().toInt(), // 主版本号
                minor = buffer.short.toUShort().toInt()  // 次版本号
            )
        )
    }
    
    /**
     * 解析存储配置 (0xAA88)
     * 结构: [Common Header] + [Config Items]
     */
    private fun parseStorageConfig(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过4字节命令头
        
        // All four stay null unless a matching item appears; a repeated item overwrites the
        // earlier value.
        var musicDisk: StorageType? = null
        var wallpaperDisk: StorageType? = null
        var musicPath: String? = null
        var wallpaperPath: String? = null
        
        // 循环解析所有配置项 (直到缓冲区结束)
        while (buffer.hasRemaining()) {
            // Each item is a type byte, a length byte, then a value; a type byte with no length
            // byte after it throws, and parse reports the error.
            val itemType = buffer.get() // 配置项类型 (1字节)
            
            // 读取数据长度 (1字节)
            val dataLength = buffer.get().toUByte().toInt()

            // Disk items read one byte whatever dataLength says, path items read exactly
            // dataLength bytes, and other types skip their dataLength value bytes.
            when (ConfigType.entries.firstOrNull { it.value == itemType }) {
                ConfigType.MUSIC_DISK -> {
                    musicDisk = StorageType.fromValue(buffer.get())
                }
                ConfigType.WALLPAPER_DISK -> {
                    wallpaperDisk = StorageType.fromValue(buffer.get())
                }
                ConfigType.MUSIC_FILE_PATH -> {
                    // A path item with length 5 takes the next 5 bytes as ASCII text; a length
                    // running past the buffer end throws.
                    musicPath = ByteArray(dataLength)
                        .also { buffer.get(it) }
                        .let { String(it, Charsets.US_ASCII) }
                }
                ConfigType.WALLPAPER_FILE_PATH -> {
                    wallpaperPath = ByteArray(dataLength)
                        .also { buffer.get(it) }
                        .let { String(it, Charsets.US_ASCII) }
                }
                else -> buffer.position(buffer.position() + dataLength)
            }
        }

        return ParseResult.StorageConfigResult(
            StorageConfig(
                musicDisk = musicDisk,
                wallpaperDisk = wallpaperDisk,
                musicPath = musicPath,
                wallpaperPath = wallpaperPath
            )
        )
    }
    
    /**
     * 解析耳机名称和地址 (0xAA83)
     * 结构: [Common Header] + [Address (6 bytes)] + [Name (20 bytes)]
     */
    private fun parseHeadsetAddressName(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过4字节命令头
        
        // 解析地址 (6字节)
        val addressBytes = ByteArray(6)
        // Fixed reads: a payload shorter than 26 bytes throws, and parse returns an ErrorResult.
        buffer.get(addressBytes)
        // Each byte becomes two uppercase hex digits joined by colons, e.g. 0A 1B 2C 3D 4E 5F
        // gives 0A:1B:2C:3D:4E:5F; Formatter prints a negative Byte as its unsigned value.
        val deviceAddress = addressBytes.joinToString(":") { "%02X".format(it) }
        
        // 解析名称 (20字节, 去除空字符)
        val nameBytes = ByteArray(20)
        buffer.get(nameBytes)
        // Trailing NUL padding is removed from the 20-byte name field.
        val name = String(nameBytes, Charsets.UTF_8).trimEnd('\u0000')
        
        return ParseResult.HeadsetAddressResult(
            HeadsetAddress(
                address = deviceAddress,
                name = name
            )
        )
    }
    
    /**
     * 解析功能开关配置 (0xAA87)
     * 结构: [Common Header] + [Feature Flags (4 bytes)]
     */
    private fun parseFeatureFlags(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过4字节命令头
        
        // 读取4字节标志位
        val b0 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val b1 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val b2 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val b3 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        // Big-endian assembly: bytes 00 00 00 05 give flags 5, and list index i holds bit i
        // counted from the least significant bit of b3, so indices 0 and 2 are on. When b0 is 0x80
        // or more, flags is negative and shr fills with ones, but the mask with 0x01 still returns
        // each original bit.
        val flags = (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        
        // 解析32个功能开关 (bit 0-31)
        val featureList = (0 until 32).map { i ->
            (flags shr i) and 0x01 == 1  // bit数值为1表示开启
        }
        
        return ParseResult.FeatureFlagsResult(
            FeatureFlags(
                flags = featureList
            )
        )
    }
    
    /**
     * 解析屏幕分辨率和支持的语言 (0xAA84)
     * 结构: [Common Header] + [Screen/Language Data (8 bytes)] 容错策略：尽可能兼容不同长度的包
     * - 分辨率字段缺失时使用 0
     * - 语言位图以“剩余字节”为准，缺失部分补 0
     */
    private fun parseScreenResolutionFeatures(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过4字节命令头
        
        // 分辨率为 2x16bit（小端）
        val w0 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val w1 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val screenWidth = w0 or (w1 shl 8)
        
        val h0 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val h1 = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
        val screenHeight = h0 or (h1 shl 8)
        
        // 解析语言支持位图 (最多4字节；缺失则按 0 处理)
        val languageSupport = mutableListOf<Boolean>()
        // Always yields 32 entries: bit i (from the least significant) of byte k lands at index
        // k*8+i, so a first byte of 0x03 marks indices 0 and 1, and each missing byte adds eight
        // false entries.
        repeat(4) {
            val byte = readOptionalByte(buffer)?.toUByte()?.toInt() ?: 0
            repeat(8) { i ->
                languageSupport.add((byte shr i) and 0x01 == 1)
            }
        }
        
        return ParseResult.ScreenFeaturesResult(
            LanguageConfig(
                screenWidth = screenWidth,
                screenHeight = screenHeight,
                languageSupport = languageSupport
            )
        )
    }
    
    /**
     * 解析单个布尔标志 (0xAA86)
     * 结构: [Common Header] + [Boolean Value (1 byte)]
     */
    private fun parseSingleFlag(buffer: ByteBuffer): ParseResult {
        buffer.position(4) // 跳过命令头
        // 0x00 maps to true; a missing byte makes get() throw, and parse returns an ErrorResult.
        return ParseResult.SingleFlagResult(
            SingleFlag(
                value = buffer.get() == 0x00.toByte() // 0表示true, 其他表示false
            )
        )
    }
}
