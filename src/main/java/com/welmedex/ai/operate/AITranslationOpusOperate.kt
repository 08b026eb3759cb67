/*
 * Encodes two PCM input streams to Opus and paces the encoded bytes out to two downstream
 * channels. Callers write PCM through writeChannel1 and writeChannel2. A single scheduled thread,
 * started by start, runs pollAndSend every FLUSH_INTERVAL_MS: it moves ready packets from
 * OpusEncoderBridge into a per-channel buffer and sends at most MAX_PACKET_BYTES per channel per
 * tick, channel 1 before channel 2. Flow-control callbacks map downstream channels 3 and 4 to
 * inputs 1 and 2 and pause their sending, and a channel left without writes for FLUSH_DELAY_MS
 * triggers an encoder flush. start must come before writes, and stop, forceReset or release ends
 * the session.
 */
package com.welmedex.ai.operate

import com.welmedex.ai.cmd.down.DownstreamCommand
import com.welmedex.ai.spp.WelmeDexSppOperate
import com.welmedex.ai.utils.AudioDumpUtil
import gk.AppRuntime
import jk.SppChannelHub
import lk.FlowControlListener
import ok.OpusEncoderBridge
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 翻译功能 Opus 音频编码与发送操作类
 *
 * 两个编码器通道各自独立处理流控：下行通道 3 的流控作用于编码器通道 1，下行通道 4 的流控作用于编码器通道 2。
 *
 * 按通道独立缓冲：
 * - 每次最多发送 [MAX_PACKET_BYTES] 字节，剩余部分留在缓冲中
 * - 发送失败时数据保留在缓冲中，等待下次轮询重试
 */
class AITranslationOpusOperate {

    /**
     * Single-thread scheduler created by start that runs pollAndSend; it is null before start and
     * after shutdown.
     */
    private var sendExecutor: ScheduledExecutorService? = null
    /**
     * Runs the deferred flushes queued by scheduleFlush; while it is null, scheduleFlush queues
     * nothing.
     */
    private var flushExecutor: ScheduledExecutorService? = null
    /**
     * Volatile because the poll thread, the flush thread and the PCM writers all read it; once
     * true, writes, poll ticks and deferred flushes do nothing.
     */
    @Volatile
    private var stopped = false
    /**
     * Picks the transport: true sends through WelmeDexSppOperate and honours its boolean result,
     * while false hands packets to SppChannelHub and treats every hand-off as sent.
     */
    @Volatile
    private var sppEnabled = false

    /** 按通道独立缓冲，key 为 0x01(通道1) / 0x02(通道2) */
    private val channelBuffers = ConcurrentHashMap<Byte, ByteArrayOutputStream>()
    /**
     * Per-channel monitor that makes the multi-step size, copy, reset and rewrite of a buffer one
     * unit between the poll thread and the stop-time drain.
     */
    private val channelLocks = ConcurrentHashMap<Byte, Any>()
    /**
     * Keyed by input channel 1 or 2; flow-control callbacks clear it, and master/slave switch,
     * start and forceReset set it back to true.
     */
    private val channelCanSend = ConcurrentHashMap<Byte, AtomicBoolean>()
    /**
     * The send paths key this by downstream channel 3 or 4; the stored value is the sequence the
     * next packet on that key will carry.
     */
    private val packetSequences = ConcurrentHashMap<Byte, Int>()
    /**
     * Target byte per downstream channel number; the send paths look it up by 3 or 4 and use 0
     * when nothing was set.
     */
    private val channelTargets = ConcurrentHashMap<Byte, Byte>()

    private val started = AtomicBoolean(false)
    /**
     * True from the beginning of stop until its background shutdown finishes; a start that arrives
     * in that window runs forceReset first.
     */
    private val stopping = AtomicBoolean(false)

    /** 每个编码器通道最后一次写入 PCM 的时间戳 */
    private val lastWriteTimes = ConcurrentHashMap<Byte, Long>()
    /** 延迟 flush 的预约任务，key 为编码器通道 */
    private val pendingFlushes = ConcurrentHashMap<Byte, ScheduledFuture<*>>()

    /**
     * Fills both input channels so every map lookup in the send paths finds an entry from
     * construction onward.
     */
    init {
        listOf(CHANNEL_1, CHANNEL_2).forEach { channel ->
            channelBuffers[channel] = ByteArrayOutputStream()
            channelLocks[channel] = Any()
            channelCanSend[channel] = AtomicBoolean(true)
            lastWriteTimes[channel] = 0L
            packetSequences[if (channel == CHANNEL_1) ENCODER_CHANNEL_1 else ENCODER_CHANNEL_2] = 0
        }
    }

    /**
     * 启动通道
     * @param sampleRate PCM输入采样率
     */
    fun start(sampleRate: Long = 16000L) {
        AppRuntime.log("AITranslationOpusOperate startTask")

        // An unfinished stop leaves this flag set; forceReset clears every flag, executor and
        // buffer so this start begins from a known state. The lock keeps this apart from stop's
        // background task.
        synchronized(this) {
            if (stopping.get()) {
                forceReset()
            }
        }

        // Only the first caller since the last stop proceeds; repeat calls log and return without
        // touching the running threads.
        if (!started.compareAndSet(false, true)) {
            AppRuntime.log("AITranslationOpusOperate already started")
            return
        }

        stopped = false

        // 重置状态
        listOf(CHANNEL_1, CHANNEL_2).forEach { channel ->
            channelBuffers[channel]?.reset()
            // Recreates a missing lock, because both send paths return early when no lock is
            // found.
            if (channelLocks[channel] == null) {
                channelLocks[channel] = Any()
            }
            // Flow control left over from the previous session is dropped, so every channel starts
            // out sendable.
            channelCanSend[channel]?.set(true)
            lastWriteTimes[channel] = 0L
            packetSequences[if (channel == CHANNEL_1) ENCODER_CHANNEL_1 else ENCODER_CHANNEL_2] = 0
        }
        channelTargets.clear()

        // Daemon threads, so a session that is never stopped does not keep the process alive.
        sendExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "OpusSendThread-Translation").apply { isDaemon = true }
        }

        flushExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "OpusFlushThread-Translation").apply { isDaemon = true }
        }

        // 流控回调：下行通道 3 → 编码器通道 1，下行通道 4 → 编码器通道 2
        SppChannelHub.setFlowControlListener(object : FlowControlListener {
            // Only downstream channels 3 and 4 are mapped, and any other number is ignored.
            // stopPlay true blocks the matching input channel until a later callback clears it.
            override fun onFlowControl(audioChannel: Byte, stopPlay: Boolean) {
                val encoderChannel = when (audioChannel) {
                    ENCODER_CHANNEL_1 -> CHANNEL_1
                    ENCODER_CHANNEL_2 -> CHANNEL_2
                    else -> return
                }
                channelCanSend[encoderChannel]?.set(!stopPlay)
                AppRuntime.log("AITranslationOpusOperate A通道 ${audioChannel.toInt()} (编码器通道 $encoderChannel) 流控: canSend=${!stopPlay}")
            }

            // Unblocks both channels at once, whatever state the individual callbacks left behind.
            override fun onMasterSlaveSwitch() {
                AppRuntime.log("AITranslationOpusOperate 收到主从切换通知，重置所有通道流控状态为可发送")
                channelCanSend.values.forEach { it.set(true) }
            }
        })

        // 启动编码器
        OpusEncoderBridge.start(sampleRate, 1, 320, 40)

        // 独立轮询线程：统一处理取包和发送
        sendExecutor?.scheduleWithFixedDelay({ pollAndSend() }, 0, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)

        // PCM/Opus 调试转储
        AppRuntime.context()?.let { context ->
            AudioDumpUtil.configure(context, sampleRate.toInt(), 1)
            AudioDumpUtil.start(context, sampleRate.toInt())
        }

        AppRuntime.log("AITranslationOpusOperate startTask completed")
    }

    /**
     * 停止通道，发送每个通道剩余数据
     * @param resetChannels 是否清空所有通道缓冲
     */
    fun stop(resetChannels: Boolean = true) {
        // compareAndSet turns concurrent or repeated stops into no-ops while one stop is in
        // flight.
        if (!stopping.compareAndSet(false, true)) {
            AppRuntime.log("AITranslationOpusOperate stopTask already in progress, skip")
            return
        }

        // Stopping a session that never started only releases the guard.
        if (!started.get()) {
            stopping.set(false)
            return
        }

        AppRuntime.log("AITranslationOpusOperate stopTask")

        // 取消待执行的延迟 flush
        pendingFlushes.values.forEach { it.cancel(false) }
        pendingFlushes.clear()

        try {
            AppRuntime.log("AITranslationOpusOperate stopTask 手动 flush 编码器并发送末尾帧")
            // The flush pushes the encoder's tail frames out. Each sendRemaining then drains its
            // channel on the caller's thread, while the poll thread is still running. For example,
            // 450 buffered bytes go out as 200, 200 and 50, with a 70 ms sleep after each.
            OpusEncoderBridge.flush()
            sendRemaining(CHANNEL_1, intervalMode = true)
            sendRemaining(CHANNEL_2, intervalMode = true)

            Thread.sleep(300)  // 等待编码器完成并发送末尾帧
        } catch (e: Exception) {
            AppRuntime.log("AITranslationOpusOperate stopTask flush 异常: ${e.message}")
        }

        // Set only after the drain and the 300 ms wait, so late packets still go out; from here
        // on, poll ticks, writes and deferred flushes return at once.
        stopped = true
        started.set(false)
        SppChannelHub.reset()
        val wavFiles = AudioDumpUtil.pcmWavFiles()
        if (wavFiles.isNotEmpty()) {
            AppRuntime.log("AITranslationOpusOperate PCM 调试 WAV: ${wavFiles.joinToString(", ")}")
        }
        val opusWavFiles = AudioDumpUtil.opusWavFiles()
        if (opusWavFiles.isNotEmpty()) {
            AppRuntime.log("AITranslationOpusOperate Opus 调试 WAV: ${opusWavFiles.joinToString(", ")}")
        }

        // 在独立线程中停止线程池并释放编码器
        // Shutdown and encoder release run on a throwaway daemon thread, so stop returns without
        // waiting; stopping stays true until that thread finishes. The executors are those of this
        // session: a start or reset that came first has already torn them down, and the task then
        // leaves the new session alone.
        val sessionSendExecutor = sendExecutor
        val stopExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "OpusStopThread-Translation").apply { isDaemon = true }
        }
        stopExecutor.execute {
            synchronized(this) {
                if (sendExecutor !== sessionSendExecutor) return@execute
                try {
                    sendExecutor?.shutdownNow()
                    sendExecutor = null
                    flushExecutor?.shutdownNow()
                    flushExecutor = null

                    OpusEncoderBridge.release()

                    // With resetChannels false, leftover bytes stay in the buffers until the next
                    // start, forceReset or release clears them.
                    if (resetChannels) {
                        channelBuffers.values.forEach { it.reset() }
                    }
                } catch (e: Exception) {
                    AppRuntime.log("AITranslationOpusOperate stopTask error: ${e.message}")
                } finally {
                    // Cleared in finally, so a failed shutdown does not leave later stop calls
                    // skipped.
                    stopping.set(false)
                    AppRuntime.log("AITranslationOpusOperate stopTask completed")
                }
            }
        }
        // The thread ends once the task has run.
        stopExecutor.shutdown()
    }

    /**
     * 手动 flush 编码器的末尾数据。
     *
     * flush 只触发编码器输出末尾数据，不直接发送，由 [pollAndSend] 统一轮询发送。
     */
    fun flushNow() {
        if (stopped) return
        try {
            AppRuntime.log("AITranslationOpusOperate flushNow 手动 flush 双通道末尾数据（不直接发送，由 pollAndSend 统一调度）")
            // 取消待执行的延迟 flush，避免重复触发
            pendingFlushes.values.forEach { it.cancel(false) }
            pendingFlushes.clear()
            // 只触发编码器 flush，由 pollAndSend 定时轮询发送
            OpusEncoderBridge.flush()
        } catch (e: Exception) {
            AppRuntime.log("AITranslationOpusOperate flushNow 异常: ${e.message}")
        }
    }

    /**
     * 强制复位：不检查状态标志，直接停止线程、释放编码器并清空缓冲。
     */
    fun forceReset() {
        // Flags go first so the poll thread and the writers stop acting, then timers, flow
        // control, the hub, the executors, the encoder and the buffers; sequence counters and
        // targets are left as they are.
        stopped = true
        stopping.set(false)
        started.set(false)
        pendingFlushes.values.forEach { it.cancel(false) }
        pendingFlushes.clear()
        channelCanSend.values.forEach { it.set(true) }
        SppChannelHub.reset()
        // Each teardown step swallows its own exception, so one failure cannot skip the steps
        // after it.
        try { sendExecutor?.shutdownNow() } catch (_: Exception) {}
        sendExecutor = null
        try { flushExecutor?.shutdownNow() } catch (_: Exception) {}
        flushExecutor = null
        try { OpusEncoderBridge.release() } catch (_: Exception) {}
        channelBuffers.values.forEach { it.reset() }
        AppRuntime.log("AITranslationOpusOperate forceReset completed")
    }

    /**
     * 发送该通道剩余缓冲
     * @param intervalMode 为 true 时按发送间隔循环发送直到缓冲清空；为 false 时只发送一包
     */
    private fun sendRemaining(encoderChannel: Byte, intervalMode: Boolean = false) {
        // Maps input 1 or 2 to the downstream number used for the target, the sequence and the
        // packet; any other value returns without sending.
        val audioChannel = when (encoderChannel) {
            CHANNEL_1 -> ENCODER_CHANNEL_1
            CHANNEL_2 -> ENCODER_CHANNEL_2
            else -> return
        }
        try {
            val buffer = channelBuffers[encoderChannel] ?: return
            val lock = channelLocks[encoderChannel] ?: return

            // 取出所有包并写入缓冲
            var packet = OpusEncoderBridge.pollPacket(encoderChannel)
            // Every packet the encoder has ready is appended before sending, so bytes go out in
            // encoder order.
            while (packet != null) {
                synchronized(lock) { buffer.write(packet) }
                packet = OpusEncoderBridge.pollPacket(encoderChannel)
            }

            // 按 MAX_PACKET_BYTES 分包发送缓冲数据
            while (true) {
                // Snapshot, send and rebuild run as one unit under the lock, as in processChannel,
                // so the poll thread neither resends these bytes nor loses packets it appends.
                synchronized(lock) {
                    val available = buffer.size()
                    if (available == 0) break
                    val bytes = buffer.toByteArray()
                    // For example, 450 buffered bytes give a 200-byte packet now and leave 250 behind.
                    val sendSize = minOf(available, MAX_PACKET_BYTES)
                    val data = bytes.copyOf(sendSize)

                    val canSend = channelCanSend[encoderChannel]
                    // Flow control ends the drain and leaves the rest buffered for pollAndSend.
                    if (canSend != null && !canSend.get()) break

                    val target = channelTargets[audioChannel] ?: 0x00.toByte()
                    // The sequence is taken before sending, so a failed send still advances the
                    // counter.
                    val seq = getAndIncrementPacketSequence(audioChannel)
                    val sent = if (sppEnabled) {
                        WelmeDexSppOperate.sendData(DownstreamCommand.createAudioPacket(audioChannel, target, seq, data))
                    } else {
                        SppChannelHub.sendPacket(audioChannel, target, seq, data)
                        true
                    }

                    // A failed SPP send ends the drain with the whole snapshot still buffered.
                    if (!sent) break

                    AudioDumpUtil.recordSent(encoderChannel, data)

                    // The buffer is rebuilt from the snapshot: it is reset, then every byte after the
                    // first MAX_PACKET_BYTES is written back.
                    buffer.reset()
                    if (available > MAX_PACKET_BYTES) {
                        buffer.write(bytes, MAX_PACKET_BYTES, available - MAX_PACKET_BYTES)
                    }
                }

                if (!intervalMode) break
                Thread.sleep(FLUSH_INTERVAL_MS)
            }
        } catch (e: Exception) {
            AppRuntime.log("AITranslationOpusOperate forceSendRemaining 异常: ${e.message}")
        }
    }

    /** 获取下一个包序号 (0-255) */
    private fun getAndIncrementPacketSequence(audioChannel: Byte): Byte {
        // compute updates the counter atomically per key; a missing key counts from 0, and the
        // stored value wraps with and 0xFF.
        val seq = packetSequences.compute(audioChannel) { _, current ->
            ((current ?: 0) + 1) and 0xFF
        } ?: 0
        // Returns the value from before the increment: a stored 0 becomes 1 and returns 0, and a
        // stored 255 becomes 0 and returns 255.
        return ((seq + 255) % 256).toByte()
    }

    fun canSend(audioChannel: Byte): Boolean {
        // Takes downstream channel numbers 3 or 4; unknown numbers and missing entries count as
        // sendable.
        val channel = when (audioChannel) {
            ENCODER_CHANNEL_1 -> CHANNEL_1
            ENCODER_CHANNEL_2 -> CHANNEL_2
            else -> return true
        }
        return channelCanSend[channel]?.get() ?: true
    }

    fun isSppEnabled(): Boolean = sppEnabled

    /**
     * 独立轮询：统一处理两个编码器的取包和发包。
     *
     * 确保发送顺序始终为：通道1的包 → 通道2的包。
     */
    private fun pollAndSend() {
        // Runs on the send thread FLUSH_INTERVAL_MS after the previous run ends.
        if (stopped) return
        // The first argument keys the buffer, lock and flow control (input 1 or 2); the second is
        // the downstream number 3 or 4 used for the target, the sequence and the packet.
        processChannel(CHANNEL_1, ENCODER_CHANNEL_1)
        processChannel(CHANNEL_2, ENCODER_CHANNEL_2)
    }

    /**
     * 处理单个编码器通道的取包和发包。
     */
    private fun processChannel(encoderChannel: Byte, audioChannel: Byte) {
        try {
            // While a channel is blocked its packets are not polled, so they wait in the encoder
            // rather than in the buffer.
            val canSend = channelCanSend[encoderChannel]
            if (canSend != null && !canSend.get()) return

            val buffer = channelBuffers[encoderChannel] ?: return
            val lock = channelLocks[encoderChannel] ?: return

            // 取出所有可取的包，写入缓冲
            var packet = OpusEncoderBridge.pollPacket(encoderChannel)
            while (packet != null) {
                synchronized(lock) { buffer.write(packet) }
                packet = OpusEncoderBridge.pollPacket(encoderChannel)
            }

            // 发送前再次检查流控
            val canSendRealtime = channelCanSend[encoderChannel]?.get() ?: true
            // A callback can block the channel while packets are being polled; this re-check stops
            // a blocked channel from sending.
            if (!canSendRealtime) {
                AppRuntime.log("AITranslationOpusOperate A通道 $audioChannel (编码器通道 $encoderChannel) 发送前流控拦截")
                return
            }

            // 从缓冲中发送一包（最多 MAX_PACKET_BYTES 字节）
            synchronized(lock) {
                // The send runs inside the lock, so a stop-time drain on the same channel waits
                // until this packet is out and the buffer is rebuilt.
                val available = buffer.size()
                if (available == 0) return
                val bytes = buffer.toByteArray()
                val sendSize = minOf(available, MAX_PACKET_BYTES)
                val data = bytes.copyOf(sendSize)

                val target = channelTargets[audioChannel] ?: 0x00.toByte()
                val seq = getAndIncrementPacketSequence(audioChannel)
                val sent = if (sppEnabled) {
                    WelmeDexSppOperate.sendData(DownstreamCommand.createAudioPacket(audioChannel, target, seq, data))
                } else {
                    SppChannelHub.sendPacket(audioChannel, target, seq, data)
                    true
                }

                // The sequence number for this attempt is already used up, so the retry carries
                // the next one.
                if (!sent) {
                    AppRuntime.log("AITranslationOpusOperate A通道 $audioChannel 发送失败，保留 $available 字节等待重试")
                    return
                }

                AudioDumpUtil.recordSent(encoderChannel, data)

                // Only the bytes past the first MAX_PACKET_BYTES are kept; with 200 or fewer bytes
                // the buffer ends empty.
                buffer.reset()
                if (available > MAX_PACKET_BYTES) {
                    buffer.write(bytes, MAX_PACKET_BYTES, available - MAX_PACKET_BYTES)
                }
            }
        } catch (e: Exception) {
            AppRuntime.log("AITranslationOpusOperate processChannel 异常: ${e.message}")
        }
    }

    /**
     * 释放通道资源
     */
    fun release() {
        AppRuntime.log("AITranslationOpusOperate release")
        // Unlike forceReset, this waits up to 100 ms for each executor to finish, on the caller's
        // thread.
        stopped = true
        started.set(false)
        stopping.set(false)

        pendingFlushes.values.forEach { it.cancel(false) }
        pendingFlushes.clear()

        SppChannelHub.reset()

        try {
            sendExecutor?.shutdownNow()
            sendExecutor?.awaitTermination(100, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {}
        sendExecutor = null

        try {
            flushExecutor?.shutdownNow()
            flushExecutor?.awaitTermination(100, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {}
        flushExecutor = null

        try {
            OpusEncoderBridge.release()
        } catch (e: Exception) {}

        channelBuffers.values.forEach { it.reset() }
        AppRuntime.log("AITranslationOpusOperate release completed")
    }

    fun resetPacketSequence(audioChannel: Byte) {
        // The next packet on this key carries sequence 0.
        packetSequences[audioChannel] = 0
        AppRuntime.log("AITranslationOpusOperate 通道 $audioChannel 包序号已重置为 0")
    }

    fun setChannelTarget(channel: Byte, target: Int) {
        // toByte keeps the low 8 bits, so 300 becomes 44. The send paths read only keys 3 and 4.
        channelTargets[channel] = target.toByte()
    }

    fun setSppEnabled(enabled: Boolean) {
        sppEnabled = enabled
    }

    /**
     * 启动延迟 flush 机制。
     * 写入 PCM 数据后调用，若在 [FLUSH_DELAY_MS] 内无新数据写入，
     * 则自动 flush 编码器的末尾数据。
     */
    private fun scheduleFlush(channel: Byte) {
        if (stopped) return
        val executor = flushExecutor ?: return
        // Each write replaces the channel's pending flush, so a flush fires only after
        // FLUSH_DELAY_MS with no write on that channel; writes every 20 ms never trigger it.
        pendingFlushes[channel]?.cancel(false)
        pendingFlushes[channel] = executor.schedule(
            { flushChannelDeferred(channel) },
            FLUSH_DELAY_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun flushChannelDeferred(channel: Byte) {
        // Checked again because stop may have begun after the flush was scheduled.
        if (stopped) return
        AppRuntime.log("AITranslationOpusOperate 通道 $channel 后备 flush 触发")
        // flushNow flushes the whole encoder and cancels both channels' pending flushes, including
        // this one; cancel(false) does not interrupt a task that is already running.
        flushNow()
    }

    /** 写入通道 1 的 PCM 数据（编码器通道 1） */
    fun writeChannel1(data: ByteArray) {
        // Ignored once stopped. Otherwise the PCM goes to the debug dump and to the encoder, and
        // the idle-flush timer restarts.
        if (stopped) return
        AudioDumpUtil.recordInput(CHANNEL_1.toInt(), data)
        OpusEncoderBridge.write(CHANNEL_1, data)
        lastWriteTimes[CHANNEL_1] = System.currentTimeMillis()
        scheduleFlush(CHANNEL_1)
    }

    /** 写入通道 2 的 PCM 数据（编码器通道 2） */
    fun writeChannel2(data: ByteArray) {
        if (stopped) return
        AudioDumpUtil.recordInput(CHANNEL_2.toInt(), data)
        OpusEncoderBridge.write(CHANNEL_2, data)
        lastWriteTimes[CHANNEL_2] = System.currentTimeMillis()
        scheduleFlush(CHANNEL_2)
    }

    companion object {
        /**
         * Upper bound on payload bytes per packet for both send paths.
         */
        const val MAX_PACKET_BYTES = 200

        /** 轮询间隔（毫秒） */
        const val FLUSH_INTERVAL_MS = 70L

        /** 延迟 flush 的等待时间（毫秒） */
        const val FLUSH_DELAY_MS = 300L

        /** 编码器通道 1 对应的下行通道号 3 */
        const val ENCODER_CHANNEL_1: Byte = 3

        /** 编码器通道 2 对应的下行通道号 4 */
        const val ENCODER_CHANNEL_2: Byte = 4

        /** 编码器通道 1（入口 0x01） */
        const val CHANNEL_1: Byte = 1

        /** 编码器通道 2（入口 0x02） */
        const val CHANNEL_2: Byte = 2
    }
}
