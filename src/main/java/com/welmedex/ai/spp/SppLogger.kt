/*
 * Keeps a bounded in-memory buffer of timestamped SPP log lines behind one lock and mirrors each
 * line to AppRuntime.log. Every category helper formats its arguments and calls record, which
 * evicts the oldest entries once the buffer is full. recent formats the newest entries with
 * timestamps when it is read, and setCapacity changes the limit and empties the buffer.
 */
package com.welmedex.ai.spp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import gk.AppRuntime

internal object SppLogger {

    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside recent, under the lock.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    private data class LogEntry(
        val time: Long,
        val category: String,
        val message: String
    )

    private val lock = ReentrantLock()
    /**
     * The 500 here is only an initial size; the enforced limit is capacity.
     */
    private val entries = ArrayDeque<LogEntry>(500)
    private val capacity = AtomicInteger(500)

    fun record(category: String, message: String) {
        lock.withLock {
            val currentCapacity = capacity.get()
            // The loop evicts until there is room. For example, with a capacity of 500 and 500
            // entries, one is removed and then one is added.
            while (entries.size >= currentCapacity) {
                entries.removeFirst()
            }
            entries.addLast(LogEntry(System.currentTimeMillis(), category, message))
        }
        // 同时转发给 AppRuntime，异常忽略
        runCatching {
            // This runs outside the lock, so a slow AppRuntime call does not block other writers.
            AppRuntime.log("[SPP][$category] $message")
        }
    }

    fun logConnection(action: String, state: SppConnectionState, message: String? = null) {
        val msg = buildString {
            append("$action | state=$state")
            if (message != null) append(" | $message")
        }
        record("CONN", msg)
    }

    fun logSend(data: ByteArray, success: Boolean, costTime: Long) {
        // At most 64 bytes of the payload are shown as hex.
        val hex = toHexString(data, 64)
        record("SEND", "len=${data.size}, success=$success, cost=${costTime}ms, data=$hex")
    }

    fun logReceive(data: ByteArray, packetCount: Int) {
        val hex = toHexString(data, 64)
        record("RECV", "len=${data.size}, packets=$packetCount, data=$hex")
    }

    fun logHeartbeat(action: String, success: Boolean? = null) {
        val msg = buildString {
            append(action)
            if (success != null) append(" | success=$success")
        }
        record("HB", msg)
    }

    fun logError(code: Int, message: String?, exception: Throwable? = null) {
        val msg = buildString {
            append("code=$code, msg=${message ?: SppErrorMessages.messageFor(code)}")
            if (exception != null) append(", ex=${exception.message}")
        }
        record("ERROR", msg)
    }

    fun logDebug(message: String) {
        record("DBG", message)
    }

    fun logInfo(message: String) {
        record("INFO", message)
    }

    fun logWarning(code: Int, message: String) {
        record("WARN", "code=$code, msg=$message")
    }

    fun recent(count: Int = 100): List<String> = lock.withLock {
        // Asking for more entries than are stored returns all of them, oldest first.
        entries.takeLast(count.coerceAtMost(entries.size)).map { entry ->
            val timestamp = timestampFormat.format(Date(entry.time))
            "[SPP] $timestamp [${entry.category}] ${entry.message}"
        }
    }

    fun clear() {
        lock.withLock {
            entries.clear()
        }
    }

    fun setCapacity(value: Int) {
        // Values below 50 are raised to 50. For example, setCapacity(10) gives 50, and existing
        // entries are dropped.
        capacity.set(value.coerceAtLeast(50))
        clear()
    }

    private fun toHexString(bytes: ByteArray, maxBytes: Int): String {
        if (bytes.isEmpty()) return ""
        val displayBytes = if (bytes.size <= maxBytes) bytes else bytes.take(maxBytes).toByteArray()
        val hex = displayBytes.joinToString(" ") { "%02X".format(it) }
        // For example, 70 bytes print as 64 hex pairs followed by "...(70 bytes)".
        return if (bytes.size > maxBytes) "$hex...(${bytes.size} bytes)" else hex
    }
}
