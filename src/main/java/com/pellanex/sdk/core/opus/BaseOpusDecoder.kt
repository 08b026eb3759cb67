/*
 * An Opus decoder that the host app hands to the SDK (SpeechProcessingManager.setOpusDecoder) to
 * turn the earbuds' Opus packets into PCM. decode takes one packet; the subclass delivers the PCM
 * through onDecodedPCMData, which passes it to the listener the SDK set.
 */
package com.pellanex.sdk.core.opus

abstract class BaseOpusDecoder {
    class DecoderConfig(val sampleRate: Int, val numChannels: Int)

    fun interface PcmListener {
        fun onPcm(numChannels: Int, requestId: Int, index: Int, pcm: ByteArray)
    }

    @Volatile
    var pcmListener: PcmListener? = null

    abstract fun decode(config: DecoderConfig, requestId: Int, index: Int, opusData: ByteArray)

    protected fun onDecodedPCMData(numChannels: Int, requestId: Int, index: Int, pcm: ByteArray) {
        pcmListener?.onPcm(numChannels, requestId, index, pcm)
    }
}
