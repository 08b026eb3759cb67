/*
 * Streams text to speech over TextToSpeechWs against CloudStubServer after a TestDevice has
 * registered and connected. The callback turns each event into a string on a blocking queue, so
 * each test reads events one at a time, in order, waiting up to ten seconds for each. The tests
 * cover text spoken in pages, a new session opened right after close, and a refused connection
 * that ends with one error and one completion.
 */
package com.pellanex.sdk.core.tts

import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TextToSpeechWsTest {
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : ITextToSpeechStreamCallback {
        override fun onAudioChunk(id: String, chunk: ByteArray, isLast: Boolean) { events.add("audio $id ${chunk.size}") }
        override fun onCompleted(id: String) { events.add("completed $id") }
        override fun onStatus(id: String, mode: String, reason: String?) { events.add("status $id $mode") }
        override fun onError(code: Int, errmsg: String) { events.add("error $code") }
    }

    /**
     * Returns null after ten seconds, so a missing event fails the assertEquals instead of hanging
     * the test.
     */
    private fun next() = events.poll(10, TimeUnit.SECONDS)

    @Test
    fun textIsSpokenPageByPageInOneSession() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            TextToSpeechWs.getInstance().textToSpeechByWsStream("c1", "a".repeat(250), "r1", 1.0f, "voice1", "pcm", callback)
            assertEquals("status r1 SESSION_STARTED", next())
            // The chunk sizes scale with the characters of each page: 200 characters give 2 * 24 *
            // 80 * 200 = 768000 bytes, and the last 50 give 192000.
            assertEquals("audio r1 ${2 * 24 * 80 * 200}", next())
            assertEquals("status r1 TASK_RESULT", next())
            assertEquals("audio r1 ${2 * 24 * 80 * 50}", next())
            assertEquals("status r1 TASK_RESULT", next())
            assertEquals("status r1 SESSION_FINISHED", next())
            assertEquals("completed r1", next())
            // Closes the singleton's socket before the server is closed.
            TextToSpeechWs.getInstance().close()
        }
    }

    @Test
    fun aSessionStartedRightAfterCloseIsNotEndedByTheClosedSocket() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            val tts = TextToSpeechWs.getInstance()
            tts.textToSpeechByWsStream("c1", "a", "r3", 1.0f, "voice1", "pcm", callback)
            // Reads and drops events until r3 completes, so close runs only after the first
            // session is done.
            generateSequence { next() }.first { it == "completed r3" }
            tts.close()
            // The new session starts at once after close; all five events must belong to r4, and
            // its single character gives one chunk of 2 * 24 * 80 = 3840 bytes.
            tts.textToSpeechByWsStream("c1", "b", "r4", 1.0f, "voice1", "pcm", callback)
            assertEquals(listOf("status r4 SESSION_STARTED", "audio r4 ${2 * 24 * 80}", "status r4 TASK_RESULT",
                "status r4 SESSION_FINISHED", "completed r4"), List(5) { next() })
            tts.close()
        }
    }

    @Test
    fun refusedConnectionReportsErrorThenCompletesOnce() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            // Replaces the sign that the connection uses, so the server refuses it; the format is
            // passed as null here.
            AuthApiImpl.businessSign = "forged"
            TextToSpeechWs.getInstance().textToSpeechByWsStream("c1", "hello", "r2", 1.0f, "voice1", null, callback)
            assertEquals("error -1001", next())
            assertEquals("completed r2", next())
            // After the refusal, expireTime is reset to 0.
            assertEquals(0L, AuthApiImpl.expireTime)
            // One more second without any event shows that completed is reported only once.
            assertEquals(null, events.poll(1, TimeUnit.SECONDS))
        }
    }
}
