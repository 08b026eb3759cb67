/*
 * Drives the Bluetooth message handling through a TestDevice that frames commands to the SDK and
 * reads its replies, with a CloudStubServer behind it for requests that reach the cloud. The first
 * test checks that a command 96 handshake is answered under the same message id, and that device
 * info on command 79 sets BleMsgManager's initDevice, mtu and auth command. The second test covers
 * the time sync and the config exchange. The third sends an HTTP request split over several
 * frames, joins the split answer and drives a resend with acks. BleMsgManager and AckQueue are
 * singletons, so state set in one step, such as the mtu, carries into later steps.
 */
package com.pellanex.sdk.core.device.bt

import com.pellanex.sdk.core.auth.TestDevice
import com.pellanex.sdk.core.device.bt.entity.BleData
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStubServer
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class BtMsgReceiverHandlerTest {
    /**
     * Builds a byte array from Int literals so that values above 127 can be written as they are;
     * toByte keeps the low eight bits, so 0xF0 becomes -16.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun handshakeIsAnsweredAndTheDeviceIsInitialisedWithItsMtu() {
        // use closes the server when the block ends, also when an assertion throws.
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            val manager = BleMsgManager.getInstance()
            // Starting from a known 512 makes the later check for 185 show that the device info
            // replaced the mtu.
            manager.setMsgMtu(512)
            device.send(96, bytes(0, 0), id = 7)
            val answer = device.next()
            assertTrue(answer.header.isAnswer)
            assertEquals(7, answer.header.msgId)
            assertEquals(96, answer.blePayload.cmdType)
            assertArrayEquals(bytes(1, 0), answer.blePayload.datas)

            // Device info: type, status, product key[11], mac[6], mtu 185 LE, interval, role, capability, connectivity, version.
            device.send(79, bytes(0, 0) + "pk-test".toByteArray().copyOf(11) + ByteArray(6) + bytes(185, 0, 30, 0, 0, 0, 0, 1))
            device.send(79, bytes(2))   // time sync: answered in turn, after the info
            // Waiting for the time sync answer is enough to know the info frame sent before it has
            // been handled, so the manager state can be checked next.
            device.next()
            assertSame(device.bean, manager.initDevice)
            assertEquals(185, manager.msgMtu)
            // After the info frame the auth command is expected to be 79, the same command the
            // info arrived on.
            assertEquals(79, BleMsgManager.sBaseCmdAppDeviceAuth)
        }
    }

    @Test
    fun timeSyncGetsTheTimeAndConfigIsAnsweredThenInitSent() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            val before = System.currentTimeMillis()
            device.send(79, bytes(2))
            val time = device.next()
            assertEquals(79, time.blePayload.cmdType)
            assertEquals(2, time.blePayload.dataType)
            // Bytes 1 to 8 of the time reply are read as a little-endian long, skipping byte 0;
            // the value must fall between the clock reads taken before sending and after
            // receiving.
            val sent = ByteBuffer.wrap(time.blePayload.datas, 1, 8).order(ByteOrder.LITTLE_ENDIAN).long
            assertTrue(sent in before..System.currentTimeMillis())

            // Config 0: mtu 200, interval 40, auth timeout, protocol cache, capability, device cache.
            device.send(79, bytes(0xF0, 0, 200, 0, 40, 10, 0, 4, 0, 0, 1, 0, 8, 0, 0), id = 9)
            val answer = device.next()
            assertEquals(9, answer.header.msgId)
            assertArrayEquals(bytes(0xF2, 0, 1, 0, 1, 0), answer.blePayload.datas)   // SDK 35: above 29
            // After answering the config, the SDK sends a second frame by itself on the auth
            // command.
            val init = device.next()
            assertEquals(BleMsgManager.sBaseCmdAppDeviceAuth, init.blePayload.cmdType)
            assertArrayEquals(bytes(0xF1, 1, 0), init.blePayload.datas)
            // The mtu bytes 200, 0 of the config frame read as 200 + 0 * 256 and replace the
            // manager's mtu.
            assertEquals(200, BleMsgManager.getInstance().msgMtu)
        }
    }

    @Test
    fun splitHttpRequestGoesToTheCloudAndItsSplitAnswerIsResentAsAcked() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            device.send(96, bytes(0, 0))
            device.next()
            // A 40-byte mtu, set after the handshake, is what makes the answer come back in more
            // than one frame.
            BleMsgManager.getInstance().setMsgMtu(40)
            val request = JSONObject().put("method", "POST").put("url", "https://cloud.invalid/starburst/auth/device/register")
                .put("headers", JSONObject().put("Content-Type", "application/json"))
                .put("body", JSONObject().put("productKey", "pk-test").put("deviceName", "proxied").toString())
            // A leading zero byte precedes the JSON; the answer is read the same way, skipping its
            // first byte.
            val datas = bytes(0) + request.toString().toByteArray()
            // The request is cut into 30-byte parts, each sent under message id 200 with its
            // index, with split flag 1 on every part but the last and 2 on the last.
            val parts = datas.toList().chunked(30)
            parts.forEachIndexed { i, part ->
                device.send(67, part.toByteArray(), id = 200, split = if (i == parts.size - 1) 2 else 1, index = i)
            }

            val frames = ArrayList<BleData>()
            // Reads frames until one carries split flag 2; the do-while always reads at least one
            // frame.
            do frames.add(device.next()) while (frames.last().header.msgSplit != 2)
            assertTrue(frames.size > 1)
            frames.forEach { assertEquals(200, it.header.msgId); assertEquals(67, it.blePayload.cmdType) }
            // The payloads are joined in arrival order, so this expects the frames to arrive by
            // index.
            val whole = frames.map { it.blePayload.datas }.reduce { a, b -> a + b }
            val answer = JSONObject(String(whole, 1, whole.size - 1))
            assertEquals(200, answer.getInt("code"))
            assertEquals("proxied", JSONObject(answer.getString("body")).getString("deviceName"))

            // The device missed frame 1: it is sent again. A file-group ack ends the wait for acks.
            device.send(255, bytes(0x01, 0xFD), id = 200)
            val resent = device.next()
            assertEquals(1, resent.header.index)
            assertArrayEquals(frames[1].blePayload.datas, resent.blePayload.datas)
            device.send(255, bytes(0x11, 0xFF), id = 200)
            // A further handshake round trip waits until the ack has been handled before AckQueue
            // is checked.
            device.send(96, bytes(0, 0))
            device.next()
            // No ack entry remains for message id 200 once the file-group ack is in.
            assertNull(AckQueue.getInstance().getAck(200))
        }
    }
}
