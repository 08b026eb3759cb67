/*
 * Checks VoiceCloneManager's record-and-clone flow. The callback gets -1002 while auth is marked
 * failed, a cloned VcSpeaker after 60 loud reads, and 6301 after only 10. record() plays the reads
 * through TestMicrophone and waits on its played latch, so every frame has been read before
 * stopVoiceClone. tearDown releases the VoiceCloneWs singleton before closing the server.
 */
package com.pellanex.sdk.business

import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.TestDevice
import com.pellanex.sdk.core.clone.VoiceCloneWs
import com.pellanex.sdk.req.VcSpeaker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import stubs.CloudStubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceCloneManagerTest {
    private val server = CloudStubServer()
    private val manager = VoiceCloneManager.getInstance(RuntimeEnvironment.getApplication())
    private val events = LinkedBlockingQueue<String>()

    /**
     * Null after five seconds, which fails the compared assertion.
     */
    private fun next() = events.poll(5, TimeUnit.SECONDS)

    private fun record(frames: Int) {
        val mic = TestMicrophone(List(frames) { 3000 })
        manager.startVoiceClone()
        // Stopping only after the latch opens ensures every planned read happened; the assertion
        // fails if that takes over five seconds.
        assertTrue(mic.played.await(5, TimeUnit.SECONDS))
        manager.stopVoiceClone()
    }

    @After
    fun tearDown() {
        VoiceCloneWs.getInstance().release()
        ShadowAudioRecord.clearSource()
        server.close()
    }

    @Test
    fun readTextIsRecordedAndClonedAndErrorsReachTheCallback() {
        manager.setVoiceCloneCallback(object : IVoiceCloneCallback {
            // Only the speakerId prefix is checked, along with the name.
            override fun onSuccess(speaker: VcSpeaker) { events.add("cloned ${speaker.speakerId.startsWith("clone-")} ${speaker.name}") }
            override fun onError(code: Int, msg: String) { events.add("error $code") }
        })
        // The text to read is available even before authentication.
        assertTrue(manager.getVoiceCloneText().isNotEmpty())
        AuthApiImpl.setIsAuthSuccess(false)
        manager.startVoiceClone()
        // Refused before any recording while auth is marked failed.
        assertEquals("error -1002", next())
        assertTrue(TestDevice(server.url).registerAndConnect())
        record(60)   // 1.2 s of 16 kHz audio
        assertEquals("cloned true clone of 1 s", next())
        record(10)
        // Ten reads, 0.2 s at the same rate, are refused by the cloning side with 6301.
        assertEquals("error 6301", next())
    }
}
