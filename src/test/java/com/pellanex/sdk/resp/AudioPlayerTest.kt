/*
 * Checks that AudioPlayer plays from either constructor and that repeated stop and play reuse one
 * looper thread. The test counts live AudioLooperThread instances after the first plays and again
 * after five stop and play rounds, and the two counts must match.
 */
package com.pellanex.sdk.resp

import android.media.AudioFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    /** Either constructor plays at once; stop and play again rebuild the track on the same thread. */
    @Test
    fun playsAtOnceAndAgainAfterEachStopOnOneThread() {
        AudioPlayer(RuntimeEnvironment.getApplication()).play(ByteArray(320))
        val player = AudioPlayer(24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        player.play(ByteArray(320))
        // Counts over all live threads, so players from both constructors are included; only a
        // change in the count matters.
        val loopers = { Thread.getAllStackTraces().keys.count { it is AudioPlayer.AudioLooperThread } }
        val threads = loopers()
        repeat(5) { player.stop(); player.play(ByteArray(320)) }
        assertEquals(threads, loopers())
    }
}
