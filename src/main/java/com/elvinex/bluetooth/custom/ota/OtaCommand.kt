/*
 * Builds the OTA custom commands that OTACmdOperate sends, each a command byte followed by its
 * fields (big-endian): control [01, op] with op 0 start and 1 stop, version query [02], file
 * header [03, size u32], data [04, seq, file bytes] (an empty one with seq 0 ends the file) and
 * verify [05, CRC-32 of the file u32]. The device answers a command with [command, status], status
 * 0 meaning accepted, and the version query with [02, version bytes].
 */
package com.elvinex.bluetooth.custom.ota

import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32

object OtaCommand {
    const val CMD_CONTROL: Byte = 0x01
    const val CMD_VERSION: Byte = 0x02
    const val CMD_FILE_HEADER: Byte = 0x03
    const val CMD_DATA: Byte = 0x04
    const val CMD_VERIFY: Byte = 0x05

    fun controlCommand(op: Int): ByteArray = byteArrayOf(CMD_CONTROL, op.toByte())

    fun versionQueryCommand(): ByteArray = byteArrayOf(CMD_VERSION)

    fun fileHeaderCommand(fileSize: Long): ByteArray =
        ByteBuffer.allocate(5).put(CMD_FILE_HEADER).putInt(fileSize.toInt()).array()

    fun dataCommand(seq: Byte, data: ByteArray): ByteArray = byteArrayOf(CMD_DATA, seq) + data

    /** The verify command: the CRC-32 of the whole file at path. */
    fun verifyCommand(path: String): ByteArray {
        val crc = CRC32().apply { update(File(path).readBytes()) }
        return ByteBuffer.allocate(5).put(CMD_VERIFY).putInt(crc.value.toInt()).array()
    }

    fun isVerifySuccess(reply: ByteArray): Boolean =
        reply.size >= 2 && reply[0] == CMD_VERIFY && reply[1] == 0.toByte()
}
