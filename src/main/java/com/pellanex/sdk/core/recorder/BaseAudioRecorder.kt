/*
 * Serves as the shared base for audio recorders. It keeps listener registries and pushes audio
 * chunks, VAD changes and recorder state events out to them. It also stores the scenario, type and
 * earphone/SCO flags that subclasses read. Subclasses override startRecording(listener),
 * stopRecording and isRecording, which do nothing or return false here, and call fireAudioData and
 * the notify methods from their own recording path. The scenario overload of startRecording stores
 * the scenario before it delegates, so an override can read recordingScenario when it runs.
 */
package com.pellanex.sdk.core.recorder

import com.pellanex.sdk.core.recorder.IBaseAudioRecorder.RecorderStateListener
import java.util.concurrent.CopyOnWriteArraySet

open class BaseAudioRecorder : IBaseAudioRecorder {
    interface AudioDataFiredListener {
        fun onAudioDataFired(audioData: ByteArray)
    }

    interface VadStateChangeListener {
        fun onVadStateChange(isVadStarted: Boolean)
    }

    open var voiceActivationMode: VoiceActivationMode =
        VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END

    /**
     * Volatile, so a scenario written on one thread is visible to reads on another thread.
     */
    @Volatile
    private var _recordingScenario: String? = null

    open var recordingScenario: String?
        get() = _recordingScenario
        set(scenario) {
            _recordingScenario = scenario
        }

    @Volatile
    private var _recordingType: String? = null

    open var recordingType: String?
        get() = _recordingType
        set(type) {
            _recordingType = type
        }

    /**
     * Holds at most one VAD listener; setting a new one replaces the old one, and null detaches
     * it.
     */
    private var vadStateChangeListener: VadStateChangeListener? = null

    private var isRecoderFromEarphone = false

    // Only takes effect while recording from an earphone, see shouldForceUseSco()
    private var isForceUseSco = true

    /**
     * A copy-on-write set: duplicate registrations are ignored, and iteration walks a snapshot, so
     * listeners can be added or removed during a dispatch without a
     * ConcurrentModificationException.
     */
    private val audioDataFiredListeners: MutableSet<AudioDataFiredListener> = CopyOnWriteArraySet()

    // 录音状态监听器
    private val recorderStateListeners: MutableSet<RecorderStateListener> = CopyOnWriteArraySet()

    fun addOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.add(listener)
    }

    fun setOnVadStateChangeListener(vadStateChangeListener: VadStateChangeListener?) {
        this.vadStateChangeListener = vadStateChangeListener
    }

    fun clearListeners() {
        audioDataFiredListeners.clear()
        vadStateChangeListener = null
        recorderStateListeners.clear()
    }

    fun setForceUseSco(isForceUseSco: Boolean) {
        this.isForceUseSco = isForceUseSco
    }

    /**
     * True only when both flags are set. With the defaults (earphone false, force true) it returns
     * false until setRecoderFromEarphone(true) is called.
     */
    fun shouldForceUseSco(): Boolean {
        return isRecoderFromEarphone && isForceUseSco
    }

    fun isRecoderFromEarphone(): Boolean {
        return isRecoderFromEarphone
    }

    fun setRecoderFromEarphone(earphone: Boolean) {
        this.isRecoderFromEarphone = earphone
    }

    fun removeOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.remove(listener)
    }

    /**
     * 添加录音状态监听器
     */
    fun addRecorderStateListener(listener: RecorderStateListener) {
        recorderStateListeners.add(listener)
    }

    /**
     * 移除录音状态监听器
     */
    fun removeRecorderStateListener(listener: RecorderStateListener) {
        recorderStateListeners.remove(listener)
    }

    /**
     * Hands the same array to every listener in turn without copying it, so a listener that
     * mutates it changes what later listeners see. An exception thrown by a listener stops the
     * loop and propagates to the caller.
     */
    fun fireAudioData(data: ByteArray) {
        for (audioDataFiredListener in audioDataFiredListeners) {
            audioDataFiredListener.onAudioDataFired(data)
        }
    }

    fun vadStateChange(isVadStarted: Boolean) {
        if (vadStateChangeListener != null) {
            vadStateChangeListener?.onVadStateChange(isVadStarted)
        }
    }

    /**
     * Does nothing here; subclasses override it. The base does not add the listener argument to
     * recorderStateListeners.
     */
    override fun startRecording(recorderStateListener: RecorderStateListener) {
    }

    override fun startRecording(recorderStateListener: RecorderStateListener, scenario: String?) {
        // Assigns through the open property so an overridden setter also runs, and does so before
        // the delegate call so the scenario is in place when recording starts.
        this.recordingScenario = scenario
        // 总是调用 startRecording，让实现类决定是否传递scenario
        startRecording(recorderStateListener)
    }

    override fun stopRecording() {
    }

    open fun isRecording(): Boolean {
        return false
    }
    
    // 通知监听器：录音已开始
    fun notifyStarted() {
        recorderStateListeners.forEach { it.onStarted() }
    }

    /**
     * Overload for recorders that report the stream format; each argument is passed through
     * unchanged to every registered state listener.
     */
    fun notifyStarted(format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int) {
        recorderStateListeners.forEach { it.onStarted(format, codec, opusInputPackageSize, opusOutputPackageSize) }
    }
    
    // 通知监听器：录音已停止
    fun notifyStopped() {
        recorderStateListeners.forEach { it.onStopped() }
    }
    
    // 通知监听器：文件已保存
    fun notifyFileSaved(path: String) {
        recorderStateListeners.forEach { it.onFileSaved(path) }
    }
    
    // 通知监听器：发生错误
    fun notifyError(message: String) {
        recorderStateListeners.forEach { it.onError(message) }
    }
    
    // 获取录音状态监听器快照
    fun getRecorderStateListenersSnapshot(): Set<RecorderStateListener> {
        // Copies into a LinkedHashSet so the caller gets the current listeners in registration
        // order, unaffected by later add or remove calls.
        return LinkedHashSet(recorderStateListeners)
    }

    companion object {
        const val SCENARIO_CONVERSATION = "conversation"
        const val SCENARIO_TRANSLATE = "translate"
    }
}
