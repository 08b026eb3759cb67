/*
 * Feeds hand-built frames to ScreenCaseDataParser and checks the ParseResult for each. A frame is
 * a two-byte command and a two-byte payload length, both big-endian, followed by the payload. The
 * tests cover unsigned reads, errors for short headers, short payloads and unknown commands,
 * defaults for short payloads, and the list and length-prefixed layouts.
 */
package com.welmedex.ai.casecmd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenCaseDataParserTest {

    private val parser = ScreenCaseDataParser()

    /**
     * For example, frame(0xAA82, 0xFF, 50, 7) is AA 82 00 03 FF 32 07.
     */
    private fun frame(command: Int, vararg payload: Int) = byteArrayOf(
        (command shr 8).toByte(), command.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()
    ) + payload.map { it.toByte() }.toByteArray()

    @Test
    fun batteryReplyIsReadUnsigned() {
        // 0xFF must read as 255, not -1.
        assertEquals(
            ParseResult.BatteryLevelResult(BatteryLevel(255, 50, 7)),
            parser.parse(frame(0xAA82, 0xFF, 50, 7))
        )
    }

    @Test
    fun headerAndLengthErrorsCarryTheCommand() {
        // Three bytes are too short for the four-byte header, and the error code is then -1
        // instead of a command.
        assertEquals(-1, (parser.parse(byteArrayOf(0xAA.toByte(), 0x82.toByte(), 0)) as ParseResult.ErrorResult).code)
        // Six bytes keep a header that states 3 payload bytes but only 2 of them; the error
        // carries 0xAA82.
        val short = frame(0xAA82, 1, 2, 3).copyOf(6)
        assertEquals(0xAA82, (parser.parse(short) as ParseResult.ErrorResult).code)
        // 0x1234 is a command the parser does not handle; its error carries that command.
        assertEquals(0x1234, (parser.parse(frame(0x1234)) as ParseResult.ErrorResult).code)
        // a fixed read past the end is caught and reported, not thrown
        assertTrue(parser.parse(frame(0xAA93)) is ParseResult.ErrorResult)
    }

    @Test
    fun tolerantHandlersFillDefaults() {
        val status = (parser.parse(frame(0xAA81, 1, 0, 1)) as ParseResult.DeviceStatusResult).value
        assertEquals(1, status.autoMuteStatus)
        assertEquals(DeviceLanguage.SIMPLIFIED_CHINESE, status.currentLanguage)
        // An empty payload gives false and a one-byte payload gives true even when that byte is 0,
        // so the flag follows whether a payload is present, not its value.
        assertEquals(StateData(0xAA05, false), (parser.parse(frame(0xAA05)) as ParseResult.StateResult).value)
        assertEquals(StateData(0xAA05, true), (parser.parse(frame(0xAA05, 0)) as ParseResult.StateResult).value)
    }

    @Test
    fun listsAndStorageItemsFollowTheirLayouts() {
        // The last byte 5 is binary 101, which matches the first three flags: true, false, true.
        val flags = (parser.parse(frame(0xAA87, 0, 0, 0, 5)) as ParseResult.FeatureFlagsResult).value.flags
        assertEquals(listOf(true, false, true), flags.take(3))
        // A count byte of 2, then fixed 10-byte names padded with zeros; the first name fills its
        // own field and the second goes into the list, and the trailing five bytes add no name.
        val names = frame(0xAA91, 2) + "first".toByteArray().copyOf(10) + "second".toByteArray().copyOf(10) + ByteArray(5)
        val contacts = (parser.parse(names) as ParseResult.ContactsResult).value
        assertEquals(ContactsInfo(2, "first", listOf("second")), contacts)
        // Storage items are type, length and bytes: type 3 with length 3 gives "abc" as the music
        // path.
        val storage = (parser.parse(frame(0xAA88, 3, 3, 'a'.code, 'b'.code, 'c'.code)) as ParseResult.StorageConfigResult).value
        assertEquals("abc", storage.musicPath)
        // an item of an unknown type is skipped by its length
        val skipped = (parser.parse(frame(0xAA88, 9, 2, 0, 0, 3, 1, 'x'.code)) as ParseResult.StorageConfigResult).value
        // Type 9 with length 2 passes over its two zero bytes, then type 3 with length 1 gives "x"
        // as the music path, the third field.
        assertEquals(StorageConfig(null, null, "x", null), skipped)
    }
}
