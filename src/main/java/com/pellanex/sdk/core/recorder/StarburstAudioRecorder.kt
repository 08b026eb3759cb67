/*
 * The SDK's shared microphone recorder. It reads 16 kHz mono 16-bit PCM from android.media.AudioRecord
 * on its own thread, hands every read to the audio listeners and reports start ("raw" format and
 * codec) and stop to the state listeners registered with each start. While voiceActivationMode asks
 * for it, the frame energy drives the VAD listener: a loud frame starts speech and END_SILENCE_MS of
 * quiet ends it. When a PCM file is preferred, the recording is also written to a file in the cache
 * directory, which is reported through onFileSaved before onStopped.
 */
package com.pellanex.sdk.core.recorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import bm.Logger
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder.RecorderStateListener
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt

class StarburstAudioRecorder(private val context: Context) : BaseAudioRecorder() {
    @Volatile
    private var recordThread: Thread? = null

    @Volatile
    private var preferPcmFileCallback = false

    fun setPreferPcmFileCallback(preferPcmFileCallback: Boolean) {
        this.preferPcmFileCallback = preferPcmFileCallback
    }

    override fun isRecording(): Boolean {
        return recordThread != null
    }

    @Synchronized
    override fun startRecording(recorderStateListener: RecorderStateListener) {
        addRecorderStateListener(recorderStateListener)
        if (recordThread != null) {
            recorderStateListener.onError("recorder is already recording")
            return
        }
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val audioRecord = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBufferSize, FRAME_BYTES * 4))
        } catch (e: Exception) {
            notifyError("AudioRecord create failed: ${e.message}")
            return
        }
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            notifyError("AudioRecord not initialized")
            return
        }
        audioRecord.startRecording()
        val thread = Thread({ record(audioRecord) }, TAG)
        recordThread = thread
        thread.start()
    }

    /**
     * Stops the read loop and, unless called from the recorder thread itself, waits for it, so
     * onStopped has reached the listeners when this returns.
     */
    override fun stopRecording() {
        val thread = synchronized(this) {
            recordThread.also { recordThread = null }
        } ?: return
        if (thread !== Thread.currentThread()) {
            thread.join(STOP_WAIT_MS)
        }
    }

    private fun record(audioRecord: AudioRecord) {
        notifyStarted(FORMAT_RAW, CODEC_RAW, 0, 0)
        val pcmFile = if (preferPcmFileCallback) File(context.cacheDir, "record_${System.currentTimeMillis()}.pcm") else null
        val pcmOut = pcmFile?.let { BufferedOutputStream(FileOutputStream(it)) }
        val buffer = ByteArray(FRAME_BYTES)
        var speaking = false
        var silentMs = 0
        while (recordThread === Thread.currentThread()) {
            val read = audioRecord.read(buffer, 0, buffer.size)
            if (read < 0) {
                notifyError("AudioRecord read error $read")
                break
            }
            if (read == 0) {
                continue
            }
            val data = buffer.copyOf(read)
            pcmOut?.write(data)
            fireAudioData(data)
            if (voiceActivationMode == VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) {
                if (rms(data) >= VAD_ENERGY_THRESHOLD) {
                    silentMs = 0
                    if (!speaking) {
                        speaking = true
                        vadStateChange(true)
                    }
                } else if (speaking) {
                    silentMs += read * 1000 / (SAMPLE_RATE * 2)
                    if (silentMs >= END_SILENCE_MS) {
                        speaking = false
                        vadStateChange(false)
                    }
                }
            }
        }
        synchronized(this) {
            if (recordThread === Thread.currentThread()) {
                recordThread = null
            }
        }
        audioRecord.stop()
        audioRecord.release()
        Logger.i(TAG, "recording stopped")
        if (pcmOut != null && pcmFile != null) {
            pcmOut.close()
            notifyFileSaved(pcmFile.absolutePath)
        }
        notifyStopped()
    }

    private fun rms(pcm: ByteArray): Double {
        var sum = 0.0
        val samples = pcm.size / 2
        for (i in 0 until samples) {
            val sample = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toDouble()
            sum += sample * sample
        }
        return if (samples == 0) 0.0 else sqrt(sum / samples)
    }

    companion object {
        private const val TAG = "StarburstAudioRecorder"
        const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        // 20 ms of 16 kHz 16-bit mono
        private const val FRAME_BYTES = 640
        private const val FORMAT_RAW = "raw"
        private const val CODEC_RAW = "raw"
        private const val VAD_ENERGY_THRESHOLD = 500.0
        private const val END_SILENCE_MS = 900
        private const val STOP_WAIT_MS = 2000L
    }
}
