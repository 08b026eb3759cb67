/*
 * Runs FileProcessingManager against a CloudStubServer, with a TestDevice that registers and
 * connects to it. Task creation and listener callbacks become strings on one queue, which next
 * reads with a fifteen second wait, so each test asserts the order of events. The cases are an
 * audio upload that creates an ASR task, a text summary whose result is polled, and creation
 * failures that must each be reported once.
 */
package com.pellanex.sdk.business

import com.pellanex.sdk.api.IFileTaskCreatedCallback
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.TestDevice
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.req.LanguageType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStubServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileProcessingManagerTest {
    private val events = LinkedBlockingQueue<String>()
    private val created = object : IFileTaskCreatedCallback {
        override fun onTaskCreated(taskId: String) { events.add("created $taskId") }
        override fun onError(code: Int, msg: String) { events.add("error $code $msg") }
    }

    private fun next() = events.poll(15, TimeUnit.SECONDS)

    @Test
    fun audioFileIsUploadedUnderItsPolicyAndATaskIsCreatedForIt() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            assertTrue(device.registerAndConnect())
            // Six arbitrary bytes are enough, since the test checks only that the stub received
            // them unchanged.
            val audio = File.createTempFile("rec", ".opus").apply { writeBytes(byteArrayOf(0x4f, 0x67, 0, -1, 13, 10)) }
            FileProcessingManager.createFileAsrTask(audio, LanguageType.JA_JP, true, false, 16000, "ogg", "opus", created)
            assertTrue(next().startsWith("created "))
            val key = server.objects.keys.single()
            // The stored object must be the only one, named
            // audio/<deviceName>/<deviceName>_<digits>.opus, so the key carries the device name
            // twice and ends in .opus.
            assertTrue(key, key.matches(Regex("audio/${device.bean.deviceName}/${device.bean.deviceName}_\\d+\\.opus")))
            assertArrayEquals(audio.readBytes(), server.objects[key])
        }
    }

    @Test
    fun textSummaryTaskIsCreatedAndItsResultPolled() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            FileProcessingManager.setTaskProcessStatusListener(object : ITaskProcessStatusListener {
                override fun onProcessing(taskId: String, code: Int) { events.add("processing $code") }
                override fun onSuccess(taskId: String, result: FileTaskResult) { this@FileProcessingManagerTest.result = result; events.add("done") }
                override fun onFailure(taskId: String, error: String) { events.add("failure $error") }
            })
            FileProcessingManager.createTextSummaryTask("Flights are booked. Hotel next.", null, created)
            val taskId = next().removePrefix("created ")
            // Polling starts once the id is added; the listener then hears code 2001 through
            // onProcessing before onSuccess.
            FileProcessingManager.addQueryTaskId(taskId)
            assertEquals("processing 2001", next())
            assertEquals("done", next())
            assertEquals("Flights are booked.", result!!.summary)
            // The summary is the text's first sentence, and the pieces are its two sentences in
            // order, the first given speaker 1.
            assertEquals(listOf("Flights are booked.", "Hotel next."), result!!.pieces.map { it.text })
            assertEquals(1, result!!.pieces[0].speaker)
            // Clears the query list before the stub server is closed.
            FileProcessingManager.removeAllQueryTask()
        }
    }

    @Test
    fun everyFailedCreationIsReportedOnce() {
        FileProcessingManager.handleTaskCreated("not json", false, created)
        // handleTaskCreated reports synchronously, so the queue is read at once without waiting.
        assertEquals(listOf("error -1002 taskId parse error"), events.toList())
        events.clear()
        // No token and no secret: auth info cannot be loaded.
        AuthApiImpl.expireTime = 0
        AuthApiImpl.deviceSecret = ""
        FileProcessingManager.createTextSummaryTask("Hello.", null, created)
        assertEquals("error -1002 authentication error", next())
        val audio = File.createTempFile("rec", ".opus")
        FileProcessingManager.createFileAsrTask(audio, null, false, false, 16000, "ogg", "opus", created)
        // The same missing credentials give -1002 for a text summary but -1000 for a file ASR
        // task.
        assertEquals("error -1000 authentication error", next())
    }

    /**
     * Volatile because onSuccess may set it on another thread than the test thread that reads it.
     */
    @Volatile private var result: FileTaskResult? = null
}
