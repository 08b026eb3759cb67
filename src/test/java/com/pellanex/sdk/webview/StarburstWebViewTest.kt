/*
 * Checks StarburstWebView's JavaScript bridge. A request posted as JSON reaches the handler
 * registered for its method, and the answer is evaluated back into the page through
 * window.onNativeMessage under the same callbackId and pageId. An unknown method gets an answer
 * with code 404. Answers are read from the last JavaScript that the shadow recorded.
 */
package com.pellanex.sdk.webview

import android.os.Looper
import bridge.BridgeController
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StarburstWebViewTest {

    /**
     * Strips the window.onNativeMessage( call and its closing bracket so that only the JSON
     * argument is parsed; this expects the answer to be the last script evaluated.
     */
    private fun answer(view: StarburstWebView) = JsonParser.parseString(
        shadowOf(view).lastEvaluatedJavascript.substringAfter("window.onNativeMessage(").removeSuffix(")")
    ).asJsonObject

    @Test
    fun pageRequestReachesItsHandlerAndTheAnswerGoesBackUnderItsCallbackId() {
        val view = StarburstWebView(RuntimeEnvironment.getApplication())
        assertTrue(view.settings.javaScriptEnabled)
        val bridge = view.bridgeController
        assertSame(bridge, shadowOf(view).getJavascriptInterface(BridgeController.JS_INTERFACE_NAME))

        val received = mutableListOf<String>()
        bridge.registerHandler("getBattery") { request, controller ->
            received.add("${request.method} ${request.params} ${request.meta.pageId}")
            controller.respond(request, 0, "ok", mapOf("level" to 80))
        }
        // The request is posted from a separate thread, as calls into a JavaScript interface
        // arrive off the main thread; the main looper is then idled so the handler and the answer
        // run.
        val page = Thread {
            bridge.postMessage("""{"version":"1.0","type":"request","callbackId":"cb7","method":"getBattery",""" +
                    """"params":{"unit":"%"},"meta":{"pageId":"home","timestamp":1,"source":"h5"}}""")
        }
        page.start(); page.join()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("getBattery {unit=%} home"), received)
        val answer = answer(view)
        assertEquals("response", answer["type"].asString)
        assertEquals("cb7", answer["callbackId"].asString)
        assertEquals(0, answer["code"].asInt)
        assertEquals(80, answer["data"].asJsonObject["level"].asInt)
        assertEquals("home", answer["meta"].asJsonObject["pageId"].asString)
        // The answer's meta source is the native side's own value, not the "h5" from the request.
        assertEquals("nv_android", answer["meta"].asJsonObject["source"].asString)

        // This request has no version or meta, and it is still answered under its callbackId.
        bridge.postMessage("""{"type":"request","callbackId":"cb8","method":"unknown"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cb8", answer(view)["callbackId"].asString)
        assertEquals(404, answer(view)["code"].asInt)
    }
}
