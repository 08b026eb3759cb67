/*
 * Wraps a native Opus library that holds one encoder handle and one decoder handle. The library is
 * loaded when the companion object initialises, so the external methods can be bound.
 * createEncoder and createDecoder store the handle from native init and report success when it is
 * nonzero. Until the matching create call succeeds, encodePcm and decodePcm throw
 * IllegalStateException. After that they pass the caller's buffers straight to native code.
 * release destroys whichever handles are set and zeroes them, so calling it twice, or before any
 * create call, skips the native destroy.
 */
package com.welmedex.opus.manager

class OpusManager {

    /**
     * A value of 0 means there is no native encoder; the guards and release both rely on this.
     */
    private var encoderHandle: Long = 0
    private var decoderHandle: Long = 0

    companion object {
        init {
            try {
                // This runs once per class load, in the companion's static initialiser, before any
                // instance can call a native method.
                System.loadLibrary("jgopus")
                println("==========Opus library loaded successfully===========")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // =========================
    // ===== Native ============
    // =========================

    /**
     * 原生解码：将 Opus 数据解码到调用方提供的短整型缓冲区
     */
    private external fun decode(
        handle: Long,
        opus: ByteArray?,
        pcm: ShortArray?,
        offset: Int,
        length: Int
    ): Int

    /**
     * Writes the encoded bytes into the caller's array; encodePcm returns the native result
     * unchanged.
     */
    private external fun encode(
        handle: Long,
        pcm: ShortArray?,
        encoded: ByteArray?,
        frameSize: Int,
        maxOutputBytes: Int
    ): Int

    private external fun initEncoder(sampleRate: Int, channels: Int): Long
    private external fun destroyEncoder(handle: Long)

    private external fun initDecoder(sampleRate: Int, channels: Int): Long
    private external fun destroyDecoder(handle: Long)

    // =========================
    // ===== 业务封装 ==========
    // =========================

    /**
     * 创建编码器
     */
    fun createEncoder(sampleRate: Int, channels: Int): Boolean {
        // A zero handle from native init means failure, and encodePcm then keeps throwing.
        encoderHandle = initEncoder(sampleRate, channels)
        return encoderHandle != 0L
    }

    /**
     * 创建解码器
     */
    fun createDecoder(sampleRate: Int, channels: Int): Boolean {
        decoderHandle = initDecoder(sampleRate, channels)
        return decoderHandle != 0L
    }

    /**
     * 编码：将 PCM 编码为 Opus，目标为调用方提供的字节缓冲区
     */
    fun encodePcm(
        pcm: ShortArray,
        encoded: ByteArray,
        frameSize: Int,
        maxOutputBytes: Int
    ): Int {
        // This check fails fast instead of passing a zero handle to native code.
        if (encoderHandle == 0L) throw IllegalStateException("Encoder not initialized")
        return encode(encoderHandle, pcm, encoded, frameSize, maxOutputBytes)
    }

    /**
     * 解码：将 Opus 解码为 PCM，目标为调用方提供的短整型缓冲区
     */
    fun decodePcm(
        opus: ByteArray,
        pcm: ShortArray,
        frameSize: Int,
        channels: Int = 0
    ): Int {
        // Same guard as for encoding; decoding needs a successful createDecoder first. The native
        // offset is 0 and its length is frameSize; the channel count was fixed at createDecoder.
        if (decoderHandle == 0L) throw IllegalStateException("Decoder not initialized")
        return decode(decoderHandle, opus, pcm, 0, frameSize)
    }

    // =========================
    // ===== 释放编码器/解码器 ==
    // =========================

    /**
     * 释放编码器
     */
    private fun releaseEncoder() {
        if (encoderHandle != 0L) {
            destroyEncoder(encoderHandle)
            // Zeroing the handle after destroy means a repeated release skips the native call. It
            // also makes a later encodePcm throw instead of using a freed handle.
            encoderHandle = 0
        }
    }

    /**
     * 释放解码器
     */
    private fun releaseDecoder() {
        if (decoderHandle != 0L) {
            destroyDecoder(decoderHandle)
            decoderHandle = 0
        }
    }

    /**
     * 释放编码器和解码器
     */
    fun release() {
        // The encoder and decoder are released independently, so one that was never created is
        // simply skipped.
        releaseEncoder()
        releaseDecoder()
    }

    private external fun nativeEncodePcmFile(
        inputPath: String,
        outputPath: String,
        channels: Int = 1,
        sampleRate: Int = 16000,
        frameMs: Int = 40,
        frameSize: Int = 320
    ): String

    private external fun nativeDecodeOpusFile(
        inputPath: String,
        outputPath: String,
        channels: Int = 1,
        sampleRate: Int = 16000,
        frameMs: Int = 40,
        frameSize: Int = 320
    ): String
}
