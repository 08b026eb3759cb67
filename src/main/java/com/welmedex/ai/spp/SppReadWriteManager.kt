/*
 * Splits incoming SPP bytes into frames and passes each frame to the data listener, and sends
 * outgoing data through a bounded queue that one daemon write thread drains. A received frame
 * identical to the heartbeat frame counts as a heartbeat acknowledgement. An optional heartbeat
 * thread enqueues that frame on a fixed interval. After three timeout checks without an
 * acknowledgement it reports ERROR to stateManager. setHeartbeat must be called before start for
 * the heartbeat thread to launch. The running flag makes start and stop take effect once each, and
 * the stopping flag ends both loops.
 */
package com.welmedex.ai.spp

import jk.SppChannelHub
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * SPP 读写管理器（连接队列与调度机制）。
 * 用法示例：
 * ```
 * val manager = SppReadWriteManager(config, sender, listener, stateManager)
 * manager.start()
 * manager.setHeartbeat(heartbeatFrame, 10_000, 30_000)
 * manager.enqueueData(payload)
 * manager.onDataReceived(rawBytes)
 * ```
 * 注意事项：
 * - 写队列按优先级出队，容量受 queueCapacity 限制，队列满时返回 false，调用方可重试。
 * - 帧解析在接收线程内完成，建议仅在接收回调线程中调用 `onDataReceived`。
 */
class SppReadWriteManager(
    /** 当前 SPP 配置参数。 */
    private val config: SppConfig,
    /** 发送实现（由连接层提供）。 */
    private val sender: SppClient?,
    /** 应用层数据回调。 */
    private val dataListener: SppDataListener?,
    /** 连接状态管理器。 */
    private val stateManager: SppStateManager
) {
    /**
     * 写队列元素。
     * @property data 待发送数据
     * @property priority 发送优先级
     * @property enqueueTime 入队时间戳（毫秒）
     * @property seq 入队序号（同一毫秒内也保持先后）
     */
    private data class WriteTask(
        val data: ByteArray,
        val priority: SppPriority,
        val enqueueTime: Long = System.currentTimeMillis(),
        val seq: Long = 0
    ) : Comparable<WriteTask> {
        override fun compareTo(other: WriteTask): Int {
            // 优先级大的先执行，同优先级按入队序号先进先出
            val p = other.priority.ordinal - this.priority.ordinal
            return if (p != 0) p else this.seq.compareTo(other.seq)
        }
    }

    /** 写队列（按优先级出队；入队时限制在 queueCapacity 以内，避免内存无限增长）。 */
    private val writeQueue = PriorityBlockingQueue<WriteTask>(config.queueCapacity)
    /** 下一个写任务的入队序号。 */
    private val writeSeq = AtomicLong(0)
    /** 运行状态标志。 */
    private val running = AtomicBoolean(false)
    /** 停止信号（用于优雅关闭）。 */
    private val stopping = AtomicBoolean(false)
    /** 帧解析器（处理半包/粘包）。 */
    private val frameParser = SppFrameParser(config.frameHeader, config.frameTail, config.maxFrameSize)
    /** 写线程池（单线程）。 */
    private var writeExecutor: ExecutorService? = null

    /** 心跳线程池（独立线程）。 */
    private var heartbeatExecutor: ExecutorService? = null

    /** 心跳帧数据。 */
    private var heartbeatData: ByteArray? = null

    /** 心跳发送间隔（毫秒）。 */
    private var heartbeatInterval: Long = 0

    /** 心跳回应超时时间（毫秒）。 */
    private var ackTimeout: Long = 0

    /** 心跳包发送时间（毫秒时间戳）。 */
    private val lastSendTime = AtomicLong(0)

    /** 最后收到心跳回应时间（毫秒时间戳）。 */
    private val lastAckTime = AtomicLong(0)

    /** 连续未收到回应的心跳次数。 */
    private val missedHeartbeats = AtomicInteger(0)

    /**
     * 接收数据入口，解析帧后对外回调。
     * 用法：在接收回调中调用，将原始数据传入以触发解析与分发。
     * @param data 接收到的原始数据
     */
    fun onDataReceived(data: ByteArray) {
        // Empty chunks return before logging or parsing.
        if (data.isEmpty()) return

        // Logs the raw chunk with a frame count of zero before parsing; the second log reports the
        // real count only when at least one complete frame came out.
        SppLogger.logReceive(data, 0)

        // The parser keeps partial bytes between calls, so a frame split across two chunks is
        // returned by the second call; this is why calls should come from one thread.
        val frames = frameParser.parse(data)
        if (frames.isNotEmpty()) {
            SppLogger.logReceive(data, frames.size)
        }

        // 遍历解析出的帧，匹配心跳回应后再回调应用层
        for (frame in frames) {
            // An acknowledgement is still passed on to the listener below like any other frame.
            heartbeatData?.let { expected ->
                if (frame.contentEquals(expected)) {
                    // Moving lastAckTime forward and zeroing the counter stops heartbeatLoop's
                    // timeout branch from counting misses.
                    lastAckTime.set(System.currentTimeMillis())
                    missedHeartbeats.set(0)
                    SppLogger.logInfo("ack received")
                }
            }
            // Catching per frame means a throwing listener does not drop the remaining frames of
            // the same chunk.
            try {
                SppChannelHub.onReceived(frame)
                dataListener?.onData(frame)
            } catch (e: Exception) {
                SppLogger.logError(2002, "数据回调异常", e)
            }
        }
    }

    /**
     * 设置心跳包参数。
     * @param heartbeatData 心跳帧数据
     * @param heartbeatInterval 心跳发送间隔（毫秒）
     * @param ackTimeout 心跳回应超时时间（毫秒）
     */
    fun setHeartbeat(heartbeatData: ByteArray?, heartbeatInterval: Long, ackTimeout: Long) {
        // heartbeatLoop captures the data and interval once when it starts, so changing them later
        // does not affect a running heartbeat thread; ackTimeout is reread on every tick.
        this.heartbeatData = heartbeatData
        this.heartbeatInterval = heartbeatInterval
        this.ackTimeout = ackTimeout
    }

    /**
     * 启动写线程与心跳线程。
     * 用法：连接成功后调用，或在管理器初始化后调用以准备写入队列。
     */
    fun start() {
        // A second start while already running does nothing.
        if (running.compareAndSet(false, true)) {
            stopping.set(false)
            // Clearing the parser and the queue keeps leftover partial bytes or unsent data from a
            // previous session from mixing with the new one.
            frameParser.reset()
            writeQueue.clear()
            writeExecutor = Executors.newSingleThreadExecutor { r ->
                Thread(r, "SppWriteThread").apply { isDaemon = true }
            }
            writeExecutor?.execute { writeLoop() }
            
            // 启动心跳线程
            if (heartbeatInterval > 0 && heartbeatData != null) {
                heartbeatExecutor = Executors.newSingleThreadExecutor { r ->
                    Thread(r, "SppHeartbeatThread").apply { isDaemon = true }
                }
                heartbeatExecutor?.execute { heartbeatLoop() }
                // Without this, the first check would compute currentTime minus 0, which exceeds
                // any ackTimeout and counts a miss immediately; misses of a previous session are
                // not carried over.
                lastAckTime.set(System.currentTimeMillis())
                missedHeartbeats.set(0)
            }
            
            SppLogger.logDebug("SppReadWriteManager started")
        }
    }

    /**
     * 停止写线程与心跳线程。
     * 用法：连接断开或申请资源释放时调用。
     */
    fun stop(clearQueue: Boolean = true) {
        if (running.compareAndSet(true, false)) {
            // Setting stopping before shutdownNow makes each loop exit at its next check;
            // shutdownNow interrupts a sleeping or polling thread, which then breaks out.
            stopping.set(true)
            // With clearQueue false, the queued tasks stay until the next start, which clears them
            // anyway.
            if (clearQueue) {
                writeQueue.clear()
            }
            writeExecutor?.shutdownNow()
            heartbeatExecutor?.shutdownNow()
            // Nulling the executors lets the next start create fresh ones.
            writeExecutor = null
            heartbeatExecutor = null
            frameParser.reset()
            SppLogger.logDebug("SppReadWriteManager stopped")
        }
    }

    /**
     * 将数据写入发送队列，等待后台写线程发送。
     * 用法：由外部调用以发送应用数据到队列。
     * @param data 需要发送的数据
     * @param priority 发送优先级（默认普通）
     * @return 入队是否成功（队列满时返回 `false`）
     */
    fun enqueueData(data: ByteArray, priority: SppPriority = SppPriority.NORMAL): Boolean {
        // Data is refused without queuing unless the manager is running and not stopping.
        if (!running.get() || stopping.get()) {
            SppLogger.logWarning(3001, "写入时管理器未运行")
            return false
        }
        val task = WriteTask(data, priority, seq = writeSeq.getAndIncrement())
        // A queue already holding queueCapacity tasks refuses the task and returns false.
        val success = writeQueue.size < config.queueCapacity && writeQueue.offer(task)
        if (!success) {
            SppLogger.logWarning(2005, "发送队列已满")
        }
        return success
    }

    /**
     * 写线程主循环。
     * 说明：该方法仅由 `writeExecutor` 在后台线程中运行，不应由调用方直接调用。
     */
    private fun writeLoop() {
        while (!stopping.get()) {
            try {
                // The 200 ms poll timeout makes the loop recheck stopping at least that often when
                // the queue is idle.
                val task = writeQueue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                // The task has already been removed from the queue, so data dequeued while
                // disconnected is dropped, not requeued.
                if (!stateManager.isConnected()) {
                    SppLogger.logWarning(3001, "非连接状态，跳过发送")
                    continue
                }

                val client = sender
                if (client == null) {
                    SppLogger.logWarning(3002, "未设置连接委托")
                    continue
                }
                val start = System.currentTimeMillis()
                var ok = false
                // The result logged is whatever the callback set before send returned; the
                // duration covers only the send call.
                client.send(task.data) { success -> ok = success }
                SppLogger.logSend(task.data, ok, System.currentTimeMillis() - start)
                if (!ok) {
                    SppLogger.logWarning(2001, "SPP 发送失败")
                }
            } catch (_: InterruptedException) {
                // This restores the interrupt flag and leaves the loop; it is how shutdownNow ends
                // the thread.
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                // Other exceptions are logged and the loop continues with the next task.
                SppLogger.logError(2001, "写线程异常", e)
            }
        }
    }

    /**
     * 心跳线程主循环。
     * 说明：该方法仅由 `heartbeatExecutor` 在后台线程中运行。
     */
    private fun heartbeatLoop() {
        // 心跳帧与间隔在线程启动时取定
        val data = heartbeatData ?: return
        val interval = heartbeatInterval
        if (interval <= 0) return
        while (!stopping.get()) {
            try {
                // Sleeping first means the first heartbeat goes out one full interval after start.
                Thread.sleep(interval)
                if (stopping.get()) break
                // While disconnected, no miss is counted and nothing is sent.
                if (!stateManager.isConnected()) continue

                val currentTime = System.currentTimeMillis()
                val lastAck = lastAckTime.get()
                
                // 检查心跳超时
                if (currentTime - lastAck > ackTimeout) {
                    val missed = missedHeartbeats.incrementAndGet()
                    SppLogger.logHeartbeat("timeout", false)
                    
                    // 连续未收到回应3次，触发状态回调
                    if (missed >= 3) {
                        SppLogger.logWarning(4001, "连续 $missed 次心跳超时")
                        stateManager.updateState(SppConnectionState.ERROR, "heartbeat timeout")
                        // The heartbeat thread ends here and is not restarted until stop and start
                        // are called again.
                        break
                    }
                }

                // 发送心跳包
                enqueueData(data, SppPriority.HIGH)
                // Heartbeats keep being sent after a miss, so a late acknowledgement still resets
                // the counter.
                lastSendTime.set(currentTime)
                SppLogger.logInfo("sent")
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                SppLogger.logError(2001, "心跳线程异常", e)
            }
        }
    }
}
