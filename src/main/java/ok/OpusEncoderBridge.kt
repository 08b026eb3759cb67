/*
 * The one Opus codec of the earbud audio paths, over the pure-Java Concentus codec. Encoding keeps
 * one encoder per input channel: write takes 16-bit little-endian PCM, cuts it into frames of
 * frameSize samples and queues one constant-size packet of packetBytes per frame, which pollPacket
 * hands out in order; flush pads the last partial frame of each channel with silence. Decoding
 * runs one decoder that startDecode opens and stopDecode closes; feedOpusData decodes a packet at
 * once and gives its PCM to the callback.
 */
package ok

import callback.OpusDecodeCallback
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

object OpusEncoderBridge {
    private class EncoderChannel(val encoder: OpusEncoder) {
        val pending = ByteArrayOutputStream()
        val packets = ConcurrentLinkedQueue<ByteArray>()
    }

    private val encoders = ConcurrentHashMap<Byte, EncoderChannel>()
    private var sampleRate = 16000
    private var channels = 1
    private var frameSize = 320
    var packetBytes = 40
        private set

    private var decoder: OpusDecoder? = null
    private var decodeChannels = 1
    private var decodeBuffer = ShortArray(0)
    private var decodeCallback: OpusDecodeCallback? = null

    /** Opens the encoders afresh: packetBytes per frameSize-sample frame at a constant bitrate. */
    @Synchronized
    fun start(sampleRate: Long, channels: Int, frameSize: Int, packetBytes: Int) {
        encoders.clear()
        this.sampleRate = sampleRate.toInt()
        this.channels = channels
        this.frameSize = frameSize
        this.packetBytes = packetBytes
    }

    /** Encodes every whole frame of the channel's PCM so far. */
    fun write(channel: Byte, pcm: ByteArray) {
        val state = encoderFor(channel)
        synchronized(state) {
            state.pending.write(pcm)
            encodeFrames(state, false)
        }
    }

    fun pollPacket(channel: Byte): ByteArray? = encoders[channel]?.packets?.poll()

    /** Encodes what is left of each channel's PCM as a last frame padded with silence. */
    fun flush() {
        encoders.values.forEach { state -> synchronized(state) { encodeFrames(state, true) } }
    }

    fun release() {
        encoders.clear()
    }

    @Synchronized
    private fun encoderFor(channel: Byte): EncoderChannel = encoders.getOrPut(channel) {
        val encoder = OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP)
        encoder.bitrate = packetBytes * 8 * sampleRate / frameSize
        encoder.useVBR = false
        EncoderChannel(encoder)
    }

    private fun encodeFrames(state: EncoderChannel, padLast: Boolean) {
        val frameBytes = frameSize * channels * 2
        val bytes = state.pending.toByteArray()
        var offset = 0
        while (bytes.size - offset >= frameBytes || (padLast && offset < bytes.size)) {
            val frame = ShortArray(frameSize * channels)
            val end = minOf(bytes.size, offset + frameBytes)
            for (i in 0 until (end - offset) / 2) {
                val at = offset + i * 2
                frame[i] = ((bytes[at].toInt() and 0xFF) or (bytes[at + 1].toInt() shl 8)).toShort()
            }
            val packet = ByteArray(packetBytes)
            val length = state.encoder.encode(frame, 0, frameSize, packet, 0, packetBytes)
            state.packets.add(packet.copyOf(length))
            offset = end
        }
        state.pending.reset()
        state.pending.write(bytes, offset, bytes.size - offset)
    }

    /** Opens the decoder; maxFrameMs bounds the duration of one packet's audio. */
    @Synchronized
    fun startDecode(sampleRate: Long, channels: Int, maxFrameMs: Int = 120, callback: OpusDecodeCallback) {
        decoder = OpusDecoder(sampleRate.toInt(), channels)
        decodeChannels = channels
        decodeBuffer = ShortArray(sampleRate.toInt() * maxFrameMs / 1000 * channels)
        decodeCallback = callback
    }

    @Synchronized
    fun feedOpusData(opusData: ByteArray) {
        val callback = decodeCallback ?: return
        val current = decoder ?: return
        try {
            val samples = current.decode(opusData, 0, opusData.size, decodeBuffer, 0,
                decodeBuffer.size / decodeChannels, false) * decodeChannels
            val pcm = ByteArray(samples * 2)
            for (i in 0 until samples) {
                pcm[i * 2] = decodeBuffer[i].toByte()
                pcm[i * 2 + 1] = (decodeBuffer[i].toInt() shr 8).toByte()
            }
            callback.onDecodedData(pcm)
        } catch (e: OpusException) {
            callback.onError(-1, e.message ?: "decode failed")
        }
    }

    @Synchronized
    fun stopDecode() {
        decoder = null
        decodeCallback = null
    }
}
