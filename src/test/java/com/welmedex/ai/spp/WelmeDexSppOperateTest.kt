/*
 * The SPP link through WelmeDexSppOperate against the stand-in earbud: connect, break, reconnect
 * and disconnect with their state callbacks, and a disconnect while connecting; retries that give up
 * with 1008; requests out through the write queue, priority first, and parsed acknowledgements
 * back; the heartbeat echoed, and its loss, also after the link is rebuilt.
 */
package com.welmedex.ai.spp

import android.bluetooth.BluetoothSocket
import com.welmedex.ai.cmd.down.AckData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import stubs.SppStandInEarbud
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WelmeDexSppOperateTest {
    private val address = "00:11:22:33:44:55"
    private val earbud = SppStandInEarbud()
    /**
     * States, error codes and acks are queued by the listener callbacks, so the tests can block on
     * them with timeouts instead of sleeping.
     */
    private val states = LinkedBlockingQueue<SppConnectionState>()
    private val errors = LinkedBlockingQueue<Int>()
    private val acks = LinkedBlockingQueue<AckData>()

    @Before
    fun setUp() {
        // Short delays and two allowed retries keep the refused-connect test quick. There, the
        // first attempt and both retries each report 1005, then 1008 when the manager gives up.
        WelmeDexSppOperate.init(SppConfig(reconnectBaseDelay = 5, reconnectMaxDelay = 20, maxReconnectAttempts = 2))
        WelmeDexSppOperate.setTransport(SppClient(earbud::socketFor))
        WelmeDexSppOperate.setDataListener(object : SppDataListener {
            override fun onDataReceived(data: ByteArray) {}
            override fun onAck(ack: AckData) { acks.add(ack) }
        })
        WelmeDexSppOperate.addListener(object : SppStateListener {
            override fun onStateChanged(state: SppConnectionState, reason: String) { states.add(state) }
            override fun onError(address: String, code: Int, message: String) { errors.add(code) }
        })
    }

    @After
    fun tearDown() {
        // Closing the link first keeps its read thread from reporting a break into the next test.
        WelmeDexSppOperate.disconnect()
        WelmeDexSppOperate.release()
    }

    /**
     * Skips any states in between until the expected one arrives; fails if 2 s pass without a new
     * state.
     */
    private fun awaitState(expected: SppConnectionState) {
        while (true) {
            val s = states.poll(2, TimeUnit.SECONDS) ?: throw AssertionError("no $expected")
            if (s == expected) return
        }
    }

    /**
     * The command is big-endian and the length's high byte is fixed at 0, so bodies must stay
     * under 256 bytes.
     */
    private fun msg(cmd: Int, vararg body: Int) =
        byteArrayOf((cmd shr 8).toByte(), cmd.toByte(), 0, body.size.toByte()) + body.map { it.toByte() }.toByteArray()

    @Test
    fun connectBreakReconnectDisconnect() {
        WelmeDexSppOperate.connect(address)
        awaitState(SppConnectionState.CONNECTED)
        earbud.breakLink()
        awaitState(SppConnectionState.DISCONNECTED)
        // A broken link is reported as DISCONNECTED, then RECONNECTING, and again CONNECTED once
        // the retry succeeds.
        awaitState(SppConnectionState.RECONNECTING)
        awaitState(SppConnectionState.CONNECTED)
        WelmeDexSppOperate.disconnect()
        awaitState(SppConnectionState.DISCONNECTED)
        assertFalse(WelmeDexSppOperate.isConnected())
    }

    @Test
    fun disconnectDuringConnectAttemptStaysDisconnected() {
        val gate = CountDownLatch(1)
        // The gate holds the connect attempt inside the socket factory until the test releases it.
        WelmeDexSppOperate.setTransport(SppClient { gate.await(); earbud.socketFor(it) })
        WelmeDexSppOperate.connect(address)
        WelmeDexSppOperate.disconnect()
        awaitState(SppConnectionState.DISCONNECTED)
        // the attempt still in flight now succeeds
        gate.countDown()
        // No state at all within 500 ms: the late success of the attempt is neither reported nor
        // adopted.
        assertNull(states.poll(500, TimeUnit.MILLISECONDS))
        assertEquals(SppConnectionState.DISCONNECTED, WelmeDexSppOperate.getConnectionState())
    }

    @Test
    fun refusedConnectsRetryThenGiveUp() {
        earbud.refuseConnect = true
        WelmeDexSppOperate.connect(address)
        // poll returns null on a timeout, and that null would make the list comparison fail.
        val codes = (1..4).map { errors.poll(2, TimeUnit.SECONDS) }
        assertEquals(listOf(1005, 1005, 1005, 1008), codes)
        assertEquals(SppConnectionState.ERROR, WelmeDexSppOperate.getConnectionState())
    }

    @Test
    fun requestsGoThroughTheQueueAndAcksComeBackParsed() {
        // Before any connect, sendData refuses and returns false.
        assertFalse(WelmeDexSppOperate.sendData(msg(0x0002, 1)))
        WelmeDexSppOperate.connect(address)
        awaitState(SppConnectionState.CONNECTED)
        // The queue starts just after the CONNECTED state is reported, on the connect thread.
        assertTrue((1..100).any { WelmeDexSppOperate.sendData(msg(0x0002, 1)) || run { Thread.sleep(10); false } })
        assertEquals(AckData.BatteryLevelAck(80, 75, 60), acks.poll(2, TimeUnit.SECONDS))
        assertTrue(WelmeDexSppOperate.getLogs().any { "[SEND]" in it && "success=true" in it })
        val reply = WelmeDexSppOperate.sendAndWaitForResponse(msg(0x0005, 0x32), 2000) { it[1] == 0x05.toByte() }
        assertArrayEquals(msg(0xAA05, 0x32), reply)
    }

    @Test
    fun echoedHeartbeatKeepsTheLinkAndThreeMissesMoveToError() {
        val heartbeat = msg(0x00FF)
        WelmeDexSppOperate.writeWithTimeout(heartbeat, 20, 200)
        WelmeDexSppOperate.connect(address)
        awaitState(SppConnectionState.CONNECTED)
        // Fifteen frames in a row, each within 2 s, must all equal the heartbeat.
        repeat(15) { assertArrayEquals(heartbeat, earbud.received.poll(2, TimeUnit.SECONDS)) }
        assertTrue(WelmeDexSppOperate.isConnected())
        earbud.muted = true
        awaitState(SppConnectionState.ERROR)
        // after the link is rebuilt, the silent earbud again gets three misses before ERROR
        earbud.breakLink()
        awaitState(SppConnectionState.CONNECTED)
        // Clearing the log here makes the count below cover only the misses on the rebuilt link.
        SppLogger.clear()
        awaitState(SppConnectionState.ERROR)
        assertEquals(3, WelmeDexSppOperate.getLogs().count { "[HB] timeout" in it })
    }

    @Test
    fun highPriorityOvertakesQueuedData() {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val client = SppClient { socket }.apply { connect(address) { _, _, _ -> } }
        val session = SppStateManager().apply { transition(SppConnectionState.CONNECTED, "test") }
        val manager = SppReadWriteManager(SppConfig.default(), client, null, session)
        manager.start()
        // nobody reads the far end, so a frame larger than the pipe holds the write thread
        manager.enqueueData(ByteArray(2000))
        val far = Shadow.extract<ShadowBluetoothSocket>(socket).outputStreamSink
        // Reading one byte shows the write thread has begun the 2000-byte frame. The two frames
        // queued next therefore wait behind it.
        far.read()
        manager.enqueueData(byteArrayOf(1))
        manager.enqueueData(byteArrayOf(2), SppPriority.HIGH)
        far.readNBytes(1999)
        // Once the first frame is drained, the HIGH byte 2 comes out before byte 1, although it
        // was queued later.
        assertEquals(listOf(2, 1), listOf(far.read(), far.read()))
        manager.stop()
        client.disconnect()
    }
}
