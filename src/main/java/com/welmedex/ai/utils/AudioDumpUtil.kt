/*
 * Debug dump of one translation session in the app's cache (audio_dump/): the PCM written to each
 * input channel, and the Opus sent for it decoded back to PCM (in packets of
 * OpusEncoderBridge.packetBytes). start clears the previous session's dump; pcmWavFiles and
 * opusWavFiles write what was recorded as WAV files and list them. Before configure nothing is
 * recorded, and a failing dump is logged and never stops the audio.
 */
package com.welmedex.ai.utils

import android.content.Context
import gk.AppRuntime
import io.github.jaredmdobson.concentus.OpusDecoder
import ok.OpusEncoderBridge
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioDumpUtil {
    private var dir: File? = null
    private var sampleRate = 16000
    private var channels = 1
    private val streams = HashMap<String, FileOutputStream>()
    private val decoders = HashMap<Byte, OpusDecoder>()

    @Synchronized
    fun configure(context: Context, sampleRate: Int, channels: Int) {
        dir = File(context.cacheDir, "audio_dump")
        this.sampleRate = sampleRate
        this.channels = channels
    }

    @Synchronized
    fun start(context: Context, sampleRate: Int) {
        streams.values.forEach { it.close() }
        streams.clear()
        decoders.clear()
        this.sampleRate = sampleRate
        dir = File(context.cacheDir, "audio_dump").apply { deleteRecursively(); mkdirs() }
    }

    @Synchronized
    fun recordInput(channel: Int, pcm: ByteArray) {
        append("pcm_$channel", pcm)
    }

    @Synchronized
    fun recordSent(channel: Byte, opus: ByteArray) {
        if (dir == null) return
        try {
            val decoder = decoders.getOrPut(channel) { OpusDecoder(sampleRate, channels) }
            val samples = ShortArray(sampleRate * 120 / 1000 * channels)
            val size = OpusEncoderBridge.packetBytes
            for (offset in 0 until opus.size step size) {
                val count = decoder.decode(opus, offset, minOf(size, opus.size - offset), samples, 0,
                    samples.size / channels, false) * channels
                val pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until count) pcm.putShort(samples[i])
                append("opus_$channel", pcm.array())
            }
        } catch (e: Exception) {
            AppRuntime.log("AudioDumpUtil recordSent: ${e.message}")
        }
    }

    @Synchronized
    fun pcmWavFiles(): List<File> = wavFiles("pcm_")

    @Synchronized
    fun opusWavFiles(): List<File> = wavFiles("opus_")

    private fun append(name: String, data: ByteArray) {
        val folder = dir ?: return
        try {
            streams.getOrPut(name) { FileOutputStream(File(folder, "$name.pcm")) }.write(data)
        } catch (e: IOException) {
            AppRuntime.log("AudioDumpUtil $name: ${e.message}")
        }
    }

    private fun wavFiles(prefix: String): List<File> = streams.filterKeys { it.startsWith(prefix) }.map { (name, stream) ->
        stream.flush()
        val pcm = File(dir, "$name.pcm").readBytes()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            .putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
        File(dir, "$name.wav").apply { writeBytes(header.array() + pcm) }
    }
}
