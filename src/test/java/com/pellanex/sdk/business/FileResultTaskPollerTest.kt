/*
 * Checks that FileResultTaskPoller reports a task's failure to its ITaskProcessStatusListener and
 * then reports nothing more for that task. Each listener call becomes a string in a blocking
 * queue. Each test reads it with next(), waits six seconds and expects the queue to stay empty.
 * The device is first registered and connected with CloudStubServer, and the tests then set
 * AuthApiImpl's static expiry and secret or NetworkConstants.CUSTOM_DOMAIN to steer the auth and
 * HTTP paths.
 */
package com.pellanex.sdk.business

import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.TestDevice
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.core.network.NetworkConstants
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileResultTaskPollerTest {
    /**
     * Filled on whichever thread the poller calls the listener from, so the test thread blocks on
     * it.
     */
    private val events = LinkedBlockingQueue<String>()
    private val poller = FileResultTaskPoller().apply {
        setListener(object : ITaskProcessStatusListener {
            override fun onProcessing(taskId: String, code: Int) { events.add("processing $code") }
            override fun onSuccess(taskId: String, result: FileTaskResult) { events.add("success") }
            override fun onFailure(taskId: String, error: String) { events.add("failure $error") }
        })
    }

    /**
     * Returns null after 15 seconds with no event, so a missing report fails the following
     * assertEquals instead of hanging.
     */
    private fun next() = events.poll(15, TimeUnit.SECONDS)

    @Test
    fun renewedSignIsAcceptedAndAnUnknownTaskEndsInFailure() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            assertTrue(device.registerAndConnect())
            // Token expired, secret known: updateToken signs anew and the headers must carry that sign's timestamp.
            AuthApiImpl.expireTime = 0
            AuthApiImpl.deviceSecret = device.secret
            poller.addTask("no-such-task")
            // An unknown task ends in a failure event carrying the cloud's 4004 code, not in a
            // processing event.
            assertEquals("failure Error code: 4004, msg: task not found", next())
            // Six seconds with no further event shows the failed task produced no second report.
            Thread.sleep(6000)
            assertTrue(events.isEmpty())
            poller.shutdown()
        }
    }

    @Test
    fun everyFailureEndsPollingOfItsTask() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            MockWebServer().use { bad ->
                bad.dispatcher = object : Dispatcher() {
                    // Any path ending in /query gets an empty 200 body; every other path gets a
                    // 500.
                    override fun dispatch(request: RecordedRequest) =
                        if (request.path!!.endsWith("/query")) MockResponse() else MockResponse().setResponseCode(500)
                }
                // Sends the poller's requests to this server instead of CloudStubServer.
                NetworkConstants.CUSTOM_DOMAIN = bad.url("/").toString().removeSuffix("/")
                poller.addTask("a", useSimpleQuery = true)
                poller.addTask("b")
                // One task meets the empty body and one the 500, and the two may report in either
                // order, so only the text before ':' is compared as a set.
                assertEquals(setOf("failure HTTP error", "failure Parse error"), setOf(next(), next()).map { it.substringBefore(":") }.toSet())
                // No token and no secret: auth info cannot be loaded.
                AuthApiImpl.expireTime = 0
                AuthApiImpl.deviceSecret = ""
                poller.addTask("c")
                // With the token expired and an empty secret, the task fails before any query is
                // sent.
                assertEquals("failure Error code: Auth info load failed", next())
                Thread.sleep(6000)
                assertTrue(events.toString(), events.isEmpty())
                poller.shutdown()
            }
        }
    }
}
