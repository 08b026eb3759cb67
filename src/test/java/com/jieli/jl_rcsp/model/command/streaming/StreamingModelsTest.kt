/*
 * Checks that StreamingData, MicInfo and CameraInfo parse byte strings laid out as the device
 * sends them, return how many bytes they consumed, and build the same bytes back. A refused input
 * makes parse return 0.
 */
package com.jieli.jl_rcsp.model.command.streaming

import com.jieli.jl_rcsp.model.command.streaming.data.StreamingData
import com.jieli.jl_rcsp.model.command.streaming.peripheral.CameraInfo
import com.jieli.jl_rcsp.model.command.streaming.peripheral.MicInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamingModelsTest {
    /**
     * Turns spaced hex into bytes; toByte keeps the low eight bits, so a pair such as FF becomes
     * -1.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun streamingPacketParsesFromDeviceBytesAndFromToData() {
        // cmdId 0x8001, frame type with end bit, length 3, seq 0xFFFE, offset 0, then frame info
        val device = hex("8001 83 00 0003 FFFE 00000000 00000100 000003E8 ABCD 02 010203")
        val packet = StreamingData()
        assertEquals(device.size, packet.parse(device))
        assertEquals(0x8001, packet.cmdId)
        assertEquals(StreamingData.DATA_TYPE_FRAME, packet.dataType)
        assertTrue(packet.isEndPacket)
        // seq and the frame fields are read big-endian and unsigned: FFFE gives 65534, 00000100
        // gives 256 and 000003E8 gives 1000, while crc stays a signed short.
        assertEquals(0xFFFE, packet.seq)
        assertEquals(256, packet.frameSize)
        assertEquals(1000L, packet.timestamp)
        assertEquals(0xABCD.toShort(), packet.crc)
        assertEquals(2, packet.index)
        assertArrayEquals(hex("010203"), packet.payload)
        assertArrayEquals(device, packet.toData())
        // a packet announcing more payload than it carries is refused
        assertEquals(0, StreamingData().parse(hex("0001 02 00 0010 0001 00000004 0102")))
    }

    @Test
    fun peripheralsParseFromDeviceBytesAndBuildTheSameValue() {
        // mic 1: Opus, 16 kHz
        val micBytes = hex("0A 01 01 00000002 00000008")
        val mic = MicInfo()
        assertEquals(micBytes.size, mic.parse(micBytes))
        assertEquals(1, mic.number)
        assertArrayEquals(intArrayOf(1), mic.audioTypes)
        assertArrayEquals(intArrayOf(16000), mic.sampleRates)
        // The built value's data is the record without its first two bytes, here 0A 01.
        assertArrayEquals(micBytes.copyOfRange(2, micBytes.size), MicInfo(1, intArrayOf(1), intArrayOf(16000)).data)
        // camera 0: H.264, 1280x720, 30 fps
        val cameraBytes = hex("0B 02 00 00000002 0500 02D0 1E")
        val camera = CameraInfo()
        assertEquals(cameraBytes.size, camera.parse(cameraBytes))
        assertEquals("CameraInfo{number=0, codecs=[1], WxH=1280x720, maxFps=30}", camera.toString())
        // Width and height are two-byte big-endian fields: 0500 is 1280 and 02D0 is 720, and 1E is
        // 30 fps.
        assertArrayEquals(cameraBytes.copyOfRange(2, cameraBytes.size), CameraInfo(0, intArrayOf(1), 1280, 720, 30).data)
        // a mic record read as a camera is refused
        assertEquals(0, CameraInfo().parse(micBytes))
    }
}
