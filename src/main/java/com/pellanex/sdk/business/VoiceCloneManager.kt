/*
 * Single process-wide manager that links the SDK's shared audio recorder to the VoiceCloneWs
 * singleton. startVoiceClone checks authentication and recorder availability, opens the socket
 * side, then records and forwards each audio buffer to it between the recorder's started and
 * stopped events. stopVoiceClone finishes sending, stops the recorder and clears its listeners.
 * The callback given to setVoiceCloneCallback is kept here for error reports and also handed to
 * VoiceCloneWs, so set it before starting.
 */
package com.pellanex.sdk.business

import android.content.Context
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.api.IVoiceCloneManager
import com.pellanex.sdk.core.clone.VoiceCloneWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import kotlin.jvm.JvmStatic

/**
 * 语音克隆 Manager （单例） 接口 IVoiceCloneManager
 * 功能：
 * 1. 语音克隆相关接口
 */
class VoiceCloneManager private constructor(private val appContext: Context) :
    IVoiceCloneManager {
    private var mVoiceCloneCallback: IVoiceCloneCallback? = null

    override fun getVoiceCloneText(): String {
        return VoiceCloneWs.getInstance().getCloneText()
    }

    override fun setVoiceCloneCallback(callback: IVoiceCloneCallback) {
        mVoiceCloneCallback?.let {
            VoiceCloneWs.getInstance().setiVoiceCloneCallback(it)
        }
        mVoiceCloneCallback = callback
        VoiceCloneWs.getInstance().setiVoiceCloneCallback(callback)
    }

    override fun startVoiceClone() {
        // Without authentication nothing starts, and the callback gets -1002.
        if (!SdkHolder.getInstance().getAuthManager().hasAuthentication()) {
            mVoiceCloneCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        // The recorder is checked before VoiceCloneWs.start, so a null recorder reports error 1000
        // without opening the socket side.
        SdkHolder.getInstance().getAudioRecorder()?.let {
            VoiceCloneWs.getInstance().start()
            SdkHolder.getInstance().getAudioRecorder()?.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
                // One listener object per start, so the removals in onStopped and onError detach
                // exactly the one that onStarted added.
                val audioListener = object : BaseAudioRecorder.AudioDataFiredListener {
                    override fun onAudioDataFired(data: ByteArray) {
                        VoiceCloneWs.getInstance().data(data)
                    }
                }

                override fun onStarted(
                    format: String,
                    codec: String,
                    opusInputPackageSize: Int,
                    opusOutputPackageSize: Int
                ) {
                    // Audio is forwarded only after the recorder reports it has started.
                    SdkHolder.getInstance().getAudioRecorder()?.addOnAudioDataFiredListener(audioListener)
                }

                override fun onStopped() {
                    SdkHolder.getInstance().getAudioRecorder()?.removeOnAudioDataFiredListener(audioListener)
                }

                override fun onFileSaved(path: String) {}

                // A recorder error detaches the forwarder, reports code 1000 with the recorder's
                // message, then finishes the socket send through stopVoiceClone.
                override fun onError(message: String) {
                    SdkHolder.getInstance().getAudioRecorder()?.removeOnAudioDataFiredListener(audioListener)
                    mVoiceCloneCallback?.onError(1000, message)
                    stopVoiceClone()
                }

            }, "conversation")
        } ?: run {
            mVoiceCloneCallback?.onError(
                1000,
                "AudioRecoder 为空，请先初始化"
            )
        }
    }

    override fun stopVoiceClone() {
        VoiceCloneWs.getInstance().finishSend()
        SdkHolder.getInstance().getAudioRecorder()?.stopRecording()
        SdkHolder.getInstance().getAudioRecorder()?.clearListeners()
    }

    companion object {
        private const val TAG = "VoiceCloneManager"

        @Volatile
        private var instance: VoiceCloneManager? = null

        @JvmStatic
        fun getInstance(context: Context): VoiceCloneManager {
            // Double-checked locking on the volatile field creates one instance, and only the
            // application context is kept, so later callers' contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: VoiceCloneManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

    }
}
