/*
 * Checks how AckDataParser turns acknowledgement frames into AckData values. Each frame is 0xAA, a
 * command byte, a big-endian two-byte body length and the body. A frame that is too short, whose
 * body falls short of its length, or whose body parser throws, becomes AckError instead of an
 * exception.
 */
package com.welmedex.ai.cmd.down

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AckDataParserTest {

    private val parser = AckDataParser()

    private fun bytes(vararg b: Int) = b.map { it.toByte() }.toByteArray()

    @Test
    fun singleByteAckIsWrappedUnchanged() {
        assertEquals(AckData.AckPower(0x32), parser.parse(bytes(0xAA, 0x05, 0x00, 0x01, 0x32)))
    }

    @Test
    fun typedBodiesFollowTheirTypeByte() {
        // The length is 7: the type byte 0x01 selects MAC_ADDRESS, and the six bytes after it come
        // back as uppercase hex with no separators.
        assertEquals(
            AckData.DeviceInfoAck(DownstreamCommand.DeviceInfoType.MAC_ADDRESS, "0A1B2C3D4EFF"),
            parser.parse(bytes(0xAA, 0x01, 0x00, 0x07, 0x01, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0xFF))
        )
        assertEquals(
            AckData.BatteryLevelAck(200, 50, 7),
            parser.parse(bytes(0xAA, 0x02, 0x00, 0x04, 0x01, 0xC8, 50, 7))
        )
    }

    @Test
    fun badFramesBecomeErrorsWithTheirCommandId() {
        assertEquals(-1, (parser.parse(bytes(0xAA, 0x05)) as AckData.AckError).commandId)
        // The length says 2 but only one body byte follows; the id is still built from the first
        // two bytes, 0xAA and 0x05.
        assertEquals(0xAA05, (parser.parse(bytes(0xAA, 0x05, 0x00, 0x02, 0x01)) as AckData.AckError).commandId)
        assertEquals(0xAA7F, (parser.parse(bytes(0xAA, 0x7F, 0x00, 0x00)) as AckData.AckError).commandId)
        // a truncated MAC body throws inside the body parser and is caught
        assertTrue(parser.parse(bytes(0xAA, 0x01, 0x00, 0x02, 0x01, 0x0A)) is AckData.AckError)
    }
}
