/*
 * Connects the SDK's BaseOpusDecoder to OpusEncoderBridge. Each decode call feeds one Opus packet
 * to the bridge. It starts the bridge's decode task on the first call and restarts it when the
 * sample rate or channel count changes. Decoded PCM comes back through decodeListener, which
 * forwards it to onDecodedPCMData with the stored channel count. The config field is written by
 * decode and read in that callback, and it is volatile so that the callback sees the latest write.
 */
package com.welmedex.ai.utils

import callback.OpusDecodeCallback
import com.pellanex.sdk.core.opus.BaseOpusDecoder
import gk.AppRuntime
import ok.OpusEncoderBridge

class MyOpusDecoder : BaseOpusDecoder() {
    @Volatile
    private var config: DecoderConfig? = null
    private var requestId = 0
    private var index = 0
    val decodeListener: OpusDecodeCallback = object : OpusDecodeCallback {
        override fun onDecodedData(pcmData: ByteArray) {
            // Empty decoder output is dropped here and never reaches onDecodedPCMData.
            if (pcmData.isEmpty()) {
                AppRuntime.log("MyOpusDecoder onDecodedData: pcmData is empty, skip")
                return
            }
            AppRuntime.log("MyOpusDecoder onDecodedData: pcmData.size=${pcmData.size}, channels=${config?.numChannels}")
            // If no config has been stored yet, the channel count falls back to 1 (mono).
            onDecodedPCMData(config?.numChannels ?: 1, requestId, index, pcmData)
        }

        override fun onError(code: Int, message: String) {
            AppRuntime.log("MyOpusDecoder opusToPcmData Error: $code $message")
        }
    }

    override fun decode(
        config: DecoderConfig,
        requestId: Int,
        index: Int,
        opusData: ByteArray
    ) {
        AppRuntime.log("MyOpusDecoder decode =============== sampleRate = ${config.sampleRate} numChannels = ${config.numChannels} opusDataSize = ${opusData.size} requestId=$requestId index=$index")
        if (opusData.isNotEmpty()) {
            // Shows at most the first 8 bytes as hex, e.g. bytes 0x4F 0x70 become "4F 70".
            val preview = opusData.take(8).joinToString(" ") { "%02X".format(it) }
            AppRuntime.log("MyOpusDecoder decode opusData first 8 bytes: $preview")
        }

        // On the first call nothing is running yet, so the task is started without stopping
        // anything.
        if (this.config == null) {
            AppRuntime.log("MyOpusDecoder decode init =============== sampleRate = ${config.sampleRate} numChannels = ${config.numChannels}")
            this.config = config
            startDecodeTask()
        } else if (this.config == null || config.sampleRate != this.config?.sampleRate || config.numChannels != this.config?.numChannels) {
            AppRuntime.log("MyOpusDecoder decode restart =============== sampleRate = ${config.sampleRate} numChannels = ${config.numChannels}")
            this.config = config
            OpusEncoderBridge.stopDecode()
            startDecodeTask()
        }

        // The packet is fed after any start or restart, so it is decoded with the settings that
        // are current at that point; the bridge decodes it at once, under this request and index.
        this.requestId = requestId
        this.index = index
        OpusEncoderBridge.feedOpusData(opusData)
    }

    private fun startDecodeTask() {
        // The 16000 Hz mono fallbacks are not reached from decode, because decode stores config
        // before calling this.
        AppRuntime.log("MyOpusDecoder startDecodeTask =============== sampleRate = ${config?.sampleRate} numChannels = ${config?.numChannels}")
        // the third parameter keeps its default value
        OpusEncoderBridge.startDecode(
            config?.sampleRate?.toLong() ?: 16000,
            config?.numChannels ?: 1,
            callback = decodeListener
        )
    } 

}
