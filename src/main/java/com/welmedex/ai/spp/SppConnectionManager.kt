/*
 * Drives one SPP link through connect, user disconnect, breakage and automatic retry, reporting
 * state changes and errors to SppStateManager. connect checks the current state, claims the
 * connecting flag and runs doConnect on a fresh daemon thread. The SppConnection given to
 * setConnection reports back through onConnectResult, which resets the retry counter on success
 * and, on failure, moves to ERROR and calls scheduleReconnect. onConnectionBroken also feeds
 * scheduleReconnect, which queues another connect call after an exponential backoff until
 * maxReconnectAttempts is exceeded. The flags, the attempt counter and currentAddress are shared
 * between the caller's thread and these worker threads, and setConnection must come before
 * connect, or each attempt fails with 3002.
 */
package com.welmedex.ai.spp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class SppConnectionManager(
    private val config: SppConfig,
    private val stateManager: SppStateManager
) {
    /**
     * Stays null until setConnection is called; while it is null, doConnect fails with code 3002.
     */
    private var connection: SppConnection? = null
    /**
     * The device this manager is bound to; only reset sets it back to null.
     */
    private var currentAddress: String? = null
    /**
     * Set by each connect call and passed on by scheduled retries, so a retry keeps the caller's
     * choice.
     */
    private var autoReconnect = true
    /**
     * Retries scheduled since the last success, disconnect or reset; it is compared against
     * maxReconnectAttempts.
     */
    private val reconnectAttempts = AtomicInteger(0)
    private var reconnectExecutor: ScheduledExecutorService? = null
    private var connectExecutor: ExecutorService? = null
    /**
     * Blocks overlapping connect attempts. It is set in connect and cleared when a result arrives,
     * on disconnect and on reset.
     */
    private val connecting = AtomicBoolean(false)
    private val disconnecting = AtomicBoolean(false)
    /**
     * Called after every connect result, once the state has been updated.
     */
    var onConnectionResult: ((Boolean) -> Unit)? = null

    /**
     * 计算指数退避延迟：baseDelay * 2^min(attempt-1, 5)，不超过配置的最大延迟
     */
    private fun calculateReconnectDelay(attempt: Int): Long {
        val exp = (attempt - 1).coerceAtMost(5) // 最大 2^5 = 32x
        // For example, with a hypothetical base delay of 1000 ms, attempt 3 gives 4000 ms, and
        // attempt 10 gives 32000 ms before the cap.
        val delay = config.reconnectBaseDelay * (1L shl exp)
        return delay.coerceAtMost(config.reconnectMaxDelay)
    }

    /**
     * 取消所有待执行的重连任务
     */
    private fun cancelReconnect() {
        reconnectExecutor?.shutdownNow()
        reconnectExecutor = null
    }

    fun connect(address: String, autoReconnect: Boolean = true) {
        // A different address is accepted only while the state is IDLE or no address is bound yet.
        if (currentAddress != null && currentAddress != address && stateManager.currentState() != SppConnectionState.IDLE) {
            SppLogger.logConnection("connect rejected", stateManager.currentState(), "已连接到其他设备 $currentAddress")
            return
        }
        // These are stored before the state checks below, so a call rejected there still replaces
        // them.
        this.currentAddress = address
        this.autoReconnect = autoReconnect
        val state = stateManager.currentState()
        when (state) {
            SppConnectionState.CONNECTED -> {
                reportError(address, 1001)
                return
            }
            SppConnectionState.CONNECTING -> {
                reportError(address, 1002)
                return
            }
            // Returns without starting anything, so the caller has to call connect again after the
            // disconnect completes.
            SppConnectionState.DISCONNECTING -> {
                SppLogger.logConnection("connect queued", state, "等待断开完成")
                return
            }
            else -> {} // IDLE / DISCONNECTED / ERROR / RECONNECTING（定时重连）→ 允许连接
        }
        // Two callers that both pass the state check race here; the loser gets 1002 instead of
        // starting a duplicate attempt.
        if (!connecting.compareAndSet(false, true)) {
            reportError(address, 1002)
            return
        }
        stateManager.transition(SppConnectionState.CONNECTING, "user request")
        // The old executor is shut down first, so one manager runs at most one SppConnectThread.
        connectExecutor?.shutdownNow()
        connectExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "SppConnectThread").also { it.isDaemon = true }
        }
        // connect returns at once, and the outcome arrives later through onConnectResult and
        // onConnectionResult.
        connectExecutor?.execute { doConnect(address) }
    }

    fun disconnect() {
        val state = stateManager.currentState()
        if (state == SppConnectionState.IDLE || state == SppConnectionState.DISCONNECTED) {
            return
        }
        if (!disconnecting.compareAndSet(false, true)) {
            SppLogger.logConnection("disconnect rejected", state, "断开操作已在进行中")
            return
        }
        // The pending retry is cancelled first, so it cannot call connect during teardown.
        cancelReconnect()
        stateManager.transition(SppConnectionState.DISCONNECTING, "user request")
        try {
            // A failure here is only logged, and the state still ends as DISCONNECTED.
            connection?.disconnect()
        } catch (e: Exception) {
            SppLogger.logError(2001, "断开连接异常", e)
        }
        stateManager.transition(SppConnectionState.DISCONNECTED, "user request")
        disconnecting.set(false)
        // Clearing connecting lets a later connect start even if an earlier attempt has not
        // reported yet.
        connecting.set(false)
        reconnectAttempts.set(0)
    }

    private fun doConnect(address: String) {
        // A missing connection takes the normal failure path, including retry scheduling.
        val conn = connection ?: run {
            onConnectResult(false, 3002, SppErrorMessages.messageFor(3002))
            return
        }
        try {
            conn.connect(address) { success, code, message ->
                // A result that arrives after disconnect or reset cleared connecting is dropped, and
                // a link it opened is closed again.
                if (connecting.get()) onConnectResult(success, code, message) else if (success) conn.disconnect()
            }
        } catch (e: Exception) {
            // An exception from connect becomes failure code 1005 carrying the exception's
            // message.
            if (connecting.get()) onConnectResult(false, 1005, e.message)
        }
    }

    fun onConnectResult(success: Boolean, code: Int, message: String?) {
        if (success) {
            connecting.set(false)
            // With the counter reset, the next failure starts the backoff again from the base
            // delay.
            reconnectAttempts.set(0)
            stateManager.transition(SppConnectionState.CONNECTED, "connect success")
            currentAddress?.let { stateManager.onConnected(it) }
        } else {
            val address = currentAddress ?: ""
            stateManager.transition(SppConnectionState.ERROR, "connect failed: $message")
            reportError(address, code, message)
            // The flag is cleared before scheduling, so the scheduled connect call does not hit
            // the connecting guard.
            connecting.set(false)
            scheduleReconnect(address)
        }
        onConnectionResult?.invoke(success)
    }

    fun onConnectionBroken(code: Int) {
        val state = stateManager.currentState()
        // A drop during or after a user disconnect is ignored, so it neither reports nor retries.
        if (state == SppConnectionState.DISCONNECTED || state == SppConnectionState.DISCONNECTING) {
            return
        }
        stateManager.transition(SppConnectionState.DISCONNECTED, "connection broken")
        currentAddress?.let { stateManager.onBroken(it, code) }
        currentAddress?.let { scheduleReconnect(it) }
    }

    fun isIdle(): Boolean = stateManager.currentState() == SppConnectionState.IDLE

    fun setConnection(connection: SppConnection?) {
        this.connection = connection
    }

    /**
     * Clears only local bookkeeping and threads; it does not change the state held by
     * stateManager.
     */
    fun reset() {
        cancelReconnect()
        connectExecutor?.shutdownNow()
        connectExecutor = null
        currentAddress = null
        reconnectAttempts.set(0)
        connecting.set(false)
        disconnecting.set(false)
    }

    private fun reportError(address: String, code: Int, message: String? = null) {
        // When no message is given, the default text for the code is looked up.
        val msg = message ?: SppErrorMessages.messageFor(code)
        SppLogger.logError(code, msg)
        stateManager.reportError(address, code, msg)
    }

    private fun scheduleReconnect(address: String) {
        // A retry needs both the global config switch and the per-call flag.
        if (!config.autoReconnectEnabled || !autoReconnect) {
            return
        }
        // The counter is incremented before the check, so with a maximum of 3, attempts 1 to 3 are
        // scheduled and the fourth call ends in ERROR with 1008.
        val attempt = reconnectAttempts.incrementAndGet()
        if (attempt > config.maxReconnectAttempts) {
            SppLogger.logConnection("reconnect exhausted", stateManager.currentState(), "attempt=$attempt, max=${config.maxReconnectAttempts}")
            stateManager.transition(SppConnectionState.ERROR, "reconnect exhausted")
            stateManager.reportError(address, 1008, SppErrorMessages.messageFor(1008))
            return
        }

        val delay = calculateReconnectDelay(attempt)
        SppLogger.logConnection("reconnect scheduled", stateManager.currentState(), "attempt=$attempt, delay=${delay}ms")

        stateManager.transition(SppConnectionState.RECONNECTING, "auto reconnect attempt=$attempt")
        // Any waiting retry is replaced, so at most one retry is pending at a time.
        reconnectExecutor?.shutdownNow()
        reconnectExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "SppReconnectThread").also { it.isDaemon = true }
        }
        reconnectExecutor?.schedule({
            // Skips the retry if the state became IDLE during the delay.
            if (!isIdle()) {
                connect(address, autoReconnect)
            }
        }, delay, TimeUnit.MILLISECONDS)
    }
}
