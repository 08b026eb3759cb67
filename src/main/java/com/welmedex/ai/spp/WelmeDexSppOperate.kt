/*
 * Offers one static entry point that builds a shared SppStateManager, SppConnectionManager and
 * SppReadWriteManager in init and routes connection, send and receive calls to them. Calls that go
 * through checkInitialized throw before init, and most others do nothing while the managers are
 * null. Outbound data goes to the read/write queue when a transport is set, and to the AppBridge
 * callback otherwise. Changing the transport or the listener rebuilds the read/write manager. The
 * lock guards setup and teardown but not the send paths.
 */
package com.welmedex.ai.spp

import bridge.AppBridge
import gk.AppRuntime
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic

/**
 * Public SPP protocol facade.
 */
object WelmeDexSppOperate {
    /**
     * These stay null until init, and release clears them again; transport and dataListener also
     * stay null until their setters run.
     */
    private var stateManager: SppStateManager? = null
    private var connectionManager: SppConnectionManager? = null
    private var readWriteManager: SppReadWriteManager? = null
    private var transport: SppClient? = null
    private var dataListener: SppDataListener? = null

    /**
     * These fixed UUIDs go to the bridge callback in sendData and are returned by the getters
     * below.
     */
    private val serviceUuid: UUID = SppUuids.serviceUuid()
    private val writeCharUuid: UUID = SppUuids.writeCharUuid()
    private val notifyCharUuid: UUID = SppUuids.notifyCharUuid()

    private val initialized = AtomicBoolean(false)
    private val lock = ReentrantLock()

    /**
     * Only the first init sets this; later init calls leave it unchanged until release.
     */
    private var config: SppConfig = SppConfig.default()

    @JvmStatic
    fun init(config: SppConfig = SppConfig.default()) {
        // A second init returns here without applying its config, so new settings need release and
        // then init.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        lock.withLock {
            this.config = config
            SppLogger.setCapacity(config.logCapacity)
            stateManager = SppStateManager()
            // The callback reads readWriteManager when it fires, not now, so the manager built
            // just below is the one that gets started.
            connectionManager = SppConnectionManager(config, stateManager!!).apply {
                onConnectionResult = { success ->
                    if (success) {
                        readWriteManager?.start()
                    }
                }
            }
            // It is built with the current transport and listener, which are normally null on the
            // first init; setTransport and setDataListener rebuild it later.
            readWriteManager = SppReadWriteManager(config, transport, dataListener, stateManager!!)
            SppLogger.logConnection("init", SppConnectionState.IDLE, config.toString())
        }
    }

    @JvmStatic
    fun isConnected(): Boolean = stateManager?.isConnected() == true

    @JvmStatic
    fun getConnectionState(): SppConnectionState = stateManager?.getState() ?: SppConnectionState.IDLE

    @JvmStatic
    fun connect(deviceAddress: String, autoReconnect: Boolean = true) {
        checkInitialized()
        connectionManager?.connect(deviceAddress, autoReconnect)
    }

    @JvmStatic
    fun disconnect() {
        connectionManager?.disconnect()
    }

    @JvmStatic
    fun updateConnection(connected: Boolean, code: Int, message: String?) {
        // On success the read/write manager is started directly, right after the connection
        // manager is told.
        connectionManager?.onConnectResult(connected, code, message)
        if (connected) {
            readWriteManager?.start()
        }
    }

    @JvmStatic
    fun stop(reason: Int = 0) {
        // The read/write manager stops before the connection manager learns of the break.
        readWriteManager?.stop(true)
        connectionManager?.onConnectionBroken(reason)
    }

    @JvmStatic
    fun sendData(data: ByteArray): Boolean {
        checkInitialized()
        // With a transport set, data goes out only while the session reports connected, and only
        // through the read/write queue.
        transport?.let {
            if (!isConnected()) {
                SppLogger.logError(3001, SppErrorMessages.message(3001))
                return false
            }
            val ok = readWriteManager?.enqueueData(data) == true
            if (!ok) {
                SppLogger.logError(2001, "SPP 发送队列入队失败")
            }
            return ok
        }

        // Without a transport the data is handed to the bridge callback.
        return try {
            // The result is false only when the callback throws; if no callback is registered, the
            // call is skipped and true is still returned.
            AppBridge.callback()?.onSppSend(AppRuntime.appContext(), data, serviceUuid, writeCharUuid)
            true
        } catch (e: Exception) {
            SppLogger.logError(2001, "桥接回调异常", e)
            false
        }
    }

    @JvmStatic
    fun writeBytes(data: ByteArray) {
        checkInitialized()
        // The bytes go to the read/write manager's onDataReceived, not to its send queue;
        // sendBytes below forwards here.
        readWriteManager?.onDataReceived(data)
    }

    @JvmStatic
    fun sendBytes(data: ByteArray) = writeBytes(data)

    @JvmStatic
    fun writeWithTimeout(data: ByteArray?, intervalMs: Long = 5000L, timeoutMs: Long = 10000L) {
        lock.withLock {
            // The payload and timings pass straight to setHeartbeat, and a null payload is
            // forwarded as it is.
            readWriteManager?.setHeartbeat(data, intervalMs, timeoutMs)
        }
    }

    @JvmStatic
    fun release() {
        lock.withLock {
            // Teardown runs I/O first, then the connection, then the session, which is set to IDLE
            // before being dropped; resetting the flag lets init run again.
            readWriteManager?.stop(true)
            readWriteManager = null
            connectionManager?.reset()
            connectionManager = null
            stateManager?.clear()
            stateManager?.updateState(SppConnectionState.IDLE, "release")
            stateManager = null
            transport = null
            dataListener = null
            initialized.set(false)
            SppLogger.logConnection("release", SppConnectionState.IDLE)
        }
    }

    @JvmStatic
    fun getLogs(count: Int = 100): List<String> = SppLogger.recent(count)

    @JvmStatic
    fun getConfig(): SppConfig = config

    @JvmStatic
    fun setTransport(client: SppClient?) {
        lock.withLock {
            transport = client
            // The read/write manager is rebuilt before the client reaches the connection manager,
            // so both hold the new transport.
            recreateReadWriteManager()
            connectionManager?.setConnection(client)
        }
    }

    @JvmStatic
    fun setDataListener(listener: SppDataListener?) {
        lock.withLock {
            dataListener = listener
            recreateReadWriteManager()
        }
    }

    @JvmStatic
    fun addListener(listener: SppStateListener) {
        stateManager?.addListener(listener)
    }

    @JvmStatic
    fun removeListener(listener: SppStateListener) {
        stateManager?.removeListener(listener)
    }

    fun checkInitialized() {
        // Both checks are needed because init sets the flag before it builds the session.
        if (!initialized.get() || stateManager == null) {
            throw IllegalStateException(SppErrorMessages.message(3003))
        }
    }

    @JvmStatic
    fun sendAndWaitForResponse(data: ByteArray, timeout: Long = 5000L, match: (ByteArray) -> Boolean): ByteArray? {
        checkInitialized()
        if (!isConnected()) {
            SppLogger.logError(3001, SppErrorMessages.message(3001))
            return null
        }
        // The collector opens the latch on any packet that satisfies match, and every packet still
        // reaches the previous listener.
        val latch = CountDownLatch(1)
        var response: ByteArray? = null
        val collector = object : SppDataListener {
            override fun onDataReceived(data: ByteArray) {
                if (match(data)) {
                    response = data
                    latch.countDown()
                }
            }
        }
        // Chain the collector in front of the current listener until the reply arrives or times out.
        val previous = dataListener
        // Each setDataListener call rebuilds the read/write manager, so one request rebuilds it
        // twice: once to install the chain and once to restore previous.
        setDataListener(object : SppDataListener {
            override fun onDataReceived(data: ByteArray) {
                collector.onDataReceived(data)
                previous?.onDataReceived(data)
            }
        })
        // If enqueueing fails, the old listener is restored and null is returned without waiting.
        if (readWriteManager?.enqueueData(data) != true) {
            setDataListener(previous)
            return null
        }
        // With timeout 5000, a match after 1200 ms returns that packet; if nothing matches within
        // 5000 ms, the listener is restored and null is returned; an interrupt restores it too.
        val ok = try { latch.await(timeout, TimeUnit.MILLISECONDS) } finally { setDataListener(previous) }
        return if (ok) response else null
    }

    fun getServiceUuid(): UUID = serviceUuid

    fun getWriteCharUuid(): UUID = writeCharUuid

    fun getNotifyCharUuid(): UUID = notifyCharUuid

    private fun recreateReadWriteManager() {
        // Nothing happens before init. wasRunning only means a manager existed, so after init a
        // setTransport call while connected stops the old manager and starts the new one; while
        // disconnected, the new one waits for the init connection callback.
        stateManager?.let { state ->
            val wasRunning = readWriteManager != null
            readWriteManager?.stop(false)
            readWriteManager = SppReadWriteManager(config, transport, dataListener, state)
            if (wasRunning && state.isConnected()) {
                readWriteManager?.start()
            }
        }
    }
}
