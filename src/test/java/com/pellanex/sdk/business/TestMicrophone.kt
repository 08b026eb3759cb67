package com.pellanex.sdk.business

import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CountDownLatch

/**
 * Plays the microphone under Robolectric's AudioRecord shadow: one read per entry of amplitudes,
 * 2 ms apart, a square wave of that amplitude (0 for silence); after the last one reads return nothing.
 */
class TestMicrophone(private val amplitudes: List<Int>) : ShadowAudioRecord.AudioRecordSource {
    val played = CountDownLatch(1)
    private var reads = 0

    init {
        ShadowAudioRecord.setSource(this)
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (reads == amplitudes.size) {
            played.countDown()
            Thread.sleep(5)
            return 0
        }
        Thread.sleep(2)
        val a = amplitudes[reads++]
        for (i in 0 until sizeInBytes / 2) {
            val s = if (i % 2 == 0) a else -a
            audioData[offsetInBytes + 2 * i] = s.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
        }
        return sizeInBytes
    }
}
