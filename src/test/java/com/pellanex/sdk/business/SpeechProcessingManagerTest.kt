/*
 * Drives SpeechProcessingManager through microphone ASR, translation with TTS, earbud audio, split
 * text jobs and single-request TTS, all against CloudStubServer. Every callback is recorded as a
 * string in one blocking queue, except recorded audio, which is only counted. Tests read strict
 * sequences with next(). Where events from different threads can interleave, they collect them
 * with until() and compare sets. setUp initialises SdkHolder before the manager singleton is used,
 * and tearDown resets the static features, the speaker-separation flag and the AudioRecord source
 * so no test inherits another's state.
 */
package com.pellanex.sdk.business

import android.os.Looper
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.asr.AsrWsRequest
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.TestDevice
import com.pellanex.sdk.core.feature.SpeechFeatures
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.TTsFormat
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.CloudStubServer
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SpeechProcessingManagerTest {
    private val events = LinkedBlockingQueue<String>()
    /**
     * Sums the sizes of onVoiceRecord chunks rather than queueing them, so how the recorder splits
     * its chunks does not matter.
     */
    private val recorded = AtomicInteger()
    private val callback = object : ISpeechProcessingCallback {
        override fun onError(code: Int, msg: String?) { events.add("error $code") }
        override fun onRecognizeText(asrRes: AsrRes) { events.add("text ${asrRes.textResult}") }
        override fun onSpeakerResult(asrRes: AsrRes) { events.add("speaker ${asrRes.speakerResult!!.size}") }
        override fun onTranslateText(asrRes: AsrRes) { events.add("translate ${asrRes.translateResult!!.text}") }
        override fun onTtsResult(translateIndex: Int, ttsData: ByteArray, sampleRate: Int, playBit: String) {
            events.add("tts $translateIndex ${ttsData.size} $sampleRate $playBit")
        }
        override fun onLastPackage() { events.add("last") }
        override fun onClose() { events.add("close") }
        override fun onVoiceRecord(recordBytes: ByteArray) { recorded.addAndGet(recordBytes.size) }
        override fun onFileSaved(path: String) { events.add("file") }
        override fun onStop(msg: String) { events.add("stop") }
    }
    private val splitCallback = object : ISplitRequestCallback {
        override fun onSplitResult(index: Int, result: String) { events.add("piece $index $result") }
        override fun onComplete() { events.add("complete") }
        override fun onError(code: Int, msg: String?) { events.add("error $code") }
    }
    private val ttsCallback = object : ITextToSpeechCallback {
        override fun onResult(result: String) { events.add(result) }
        override fun onError(code: Int, msg: String?) { events.add("error $code") }
    }
    /**
     * Looked up on every use. getInstance is given the Robolectric application, which SdkHolder is
     * initialised with in setUp.
     */
    private val manager get() = SpeechProcessingManager.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Null after 10 seconds of silence. until() turns that into an error listing what it saw.
     */
    private fun next() = events.poll(10, TimeUnit.SECONDS)

    /** Events until each of [last] has come, in arrival order. */
    private fun until(vararg last: String): List<String> {
        val seen = ArrayList<String>()
        // Stops as soon as every awaited event has appeared at least once, so events arriving
        // later stay queued for the next read.
        while (!seen.containsAll(last.toList())) seen.add(next() ?: error("no ${last.toList()} after $seen"))
        return seen
    }

    @Before
    fun setUp() {
        // Initialises SdkHolder before any test touches the manager or its recorder.
        SdkHolder.getInstance().init(RuntimeEnvironment.getApplication())
        // A voice chat run earlier leaves the shared recorder saving a PCM file.
        (SdkHolder.getInstance().getRecorder() as StarburstAudioRecorder).setPreferPcmFileCallback(false)
    }

    @After
    fun tearDown() {
        SpeechFeatures.clear()
        // Static, and one test turns speaker separation on, so it is reset here.
        AsrWsRequest.enableSpeakerSeparate = false
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun microphoneSpeechIsRecognisedUntilStoppedThenClosed() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            // Without these features the start is refused with 1003, as
            // startsAreRefusedWithoutAuthenticationOrActivatedFeature shows.
            SpeechFeatures.activate("feature_meeting_record", "feature_speaker_separate")
            manager.enableSpeakerSeparate(true)
            TestMicrophone(List(38) { 0x2000 })
            manager.startAsrByAudio(callback)
            // Three full 7680-byte results arrive while recording, each followed by a speaker
            // result with one entry.
            assertEquals(List(3) { listOf("text 7680 bytes", "speaker 1") }.flatten(), List(6) { next() })
            manager.stopRecoder()
            val tail = until("stop", "last")
            // At 640 bytes a read, 38 reads give 24320 bytes: three 7680-byte results plus a
            // 1280-byte tail after the stop. The tail is followed by a final text covering all
            // 24320 bytes.
            assertEquals(setOf("stop", "text 1280 bytes", "speaker 1", "text ${3 * 7680 + 1280} bytes", "last"), tail.toSet())
            // Every byte read from the microphone reached onVoiceRecord, the tail included.
            assertEquals(3 * 7680 + 1280, recorded.get())
            // Moves the main looper's clock 10 seconds ahead so the close posted there with a
            // delay runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            assertEquals("close", next())
        }
    }

    @Test
    fun translationCarriesTtsAudioWithCachedPlayParameters() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            SpeechFeatures.activate("feature_talk_translate")
            // TTS audio size scales with this rate; the value is also reported back in
            // onTtsResult.
            manager.setTtsSampleRate(24000)
            // Twelve 640-byte reads give exactly one 7680-byte result.
            TestMicrophone(List(12) { 0x2000 })
            manager.startTranslateByAudio(LanguageType.ZH_CN, LanguageType.JA_JP, true, TTsFormat.MP3, "voice1", callback)
            val translated = "ja-JP: 7680 bytes"
            // The translated text is 17 characters long, so the expected TTS size is 2 × 24 × 80 ×
            // 17 = 65280 bytes at 24000 Hz, played as 16bit.
            assertEquals(listOf("text 7680 bytes", "translate $translated", "tts 1 ${2 * 24 * 80 * translated.length} 24000 16bit"),
                List(3) { next() })
            manager.stopRecoder()
            until("last")
            // The manager is a shared singleton, and textIsSpokenInOneRequest sizes its audio at
            // the 16000 rate, so the rate is put back.
            manager.setTtsSampleRate(16000)
        }
    }

    @Test
    fun startsAreRefusedWithoutAuthenticationOrActivatedFeature() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            manager.startTranslateByAudio(LanguageType.ZH_CN, LanguageType.JA_JP, callback)
            manager.summaryByTextWithSplit("Hello.", splitCallback)
            // Authenticated but with no feature activated, both the translation start and the
            // summary are refused with 1003.
            assertEquals(listOf("error 1003", "error 1003"), List(2) { next() })
            AuthApiImpl.setIsAuthSuccess(false)
            manager.startAsrByAudio(callback)
            manager.translateByTextWithSplit("Hello.", LanguageType.ZH_CN, LanguageType.JA_JP, splitCallback)
            manager.textToSpeech("c1", "hello", "r1", 1.0f, "voice1", null, ttsCallback)
            // With auth marked failed, ASR and TTS report -1002 while the split text job reports
            // 1002, in the order they were started.
            assertEquals(listOf("error -1002", "error 1002", "error -1002"), List(3) { next() })
        }
    }

    @Test
    fun asrSessionReportsAFailedAuthAndRenewsAuthForOneSocket() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            assertTrue(device.registerAndConnect())
            // The token has expired: each session's auth is renewed with the cloud, first with a wrong secret.
            AuthApiImpl.expireTime = 0
            AuthApiImpl.deviceSecret = "not-its-secret"
            // Uses an AsrWsRequest directly, without the manager, so the same instance can be
            // started twice.
            val asr = AsrWsRequest.createNewInstance()
            // Each call starts the same session again with an identical callback, feeding text
            // results and error codes into the queue.
            val start = {
                asr.start(false, "zh-CN", "zh-CN", false, "", "", "", "raw", "pcm", object : IWsAsrCallback {
                    override fun onAsrResult(json: String) { events.add(JSONObject(json).getString("textResult")) }
                    override fun onError(code: Int, msg: String?) { events.add("error $code") }
                    override fun onClose() {}
                    override fun onEnd() {}
                })
            }
            start()
            // The device signs with the wrong secret, the renewal fails, and the session reports
            // -1002.
            assertEquals("error -1002", next())
            AuthApiImpl.deviceSecret = device.secret
            start()
            repeat(2) { asr.data(ByteArray(100)) }   // sent before the renewed token arrives
            // Each chunk sent before the renewed token is still answered once.
            assertEquals(listOf("100 bytes", "100 bytes"), List(2) { next() })
            asr.stop()
            // Stopping yields a final result covering both chunks: 2 × 100 bytes.
            assertEquals("200 bytes", next())
            asr.release()
        }
    }

    @Test
    fun earbudAudioIsRecognisedForTheListeners() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            assertTrue(device.registerAndConnect())
            manager.addSpeechProcessingListener(callback)
            // Starts recording from the earbud. The command 72 frames sent next carry its audio.
            manager.getBluetoothDeviceHandler().startDeviceRecorder(1)
            // One leading byte plus 7680 audio bytes; the result counts only the 7680.
            device.send(72, ByteArray(1 + 7680))
            assertEquals("text 7680 bytes", next())
            manager.getBluetoothDeviceHandler().stopDeviceRecorder(1)
            device.send(72, ByteArray(1 + 640))
            // The 640 bytes sent after the stop produce no result of their own. The final text
            // covers only the 7680 bytes received while recording.
            assertEquals(setOf("stop", "text 7680 bytes", "last"), until("stop", "last").toSet())
            // A second stop must not produce a second stop, last or close event.
            manager.getBluetoothDeviceHandler().stopDeviceRecorder(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            assertEquals("close", next())
            assertNull(events.poll(1, TimeUnit.SECONDS))
            // The bytes sent after the stop never reached onVoiceRecord.
            assertEquals(7680, recorded.get())
            manager.removeSpeechProcessingListener(callback)
        }
    }

    @Test
    fun textJobsAreSentInPiecesAndCanBeCancelled() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            SpeechFeatures.activate("feature_text_translate", "feature_travel_info_extraction", "feature_ai_summary")
            // Each sentence is 23 characters, so the text is 690 characters long.
            val text = "Flight 42 leaves at 9. ".repeat(30)
            manager.translateByTextWithSplit(text, LanguageType.ZH_CN, LanguageType.JA_JP, splitCallback)
            // 21 × 23 − 1 = 482: the first piece is 21 sentences without the trailing space, and
            // the rest goes in the second piece.
            val cut = 21 * 23 - 1
            assertEquals(listOf("piece 0 ja-JP: ${text.take(cut)}", "piece 1 ja-JP: ${text.drop(cut)}", "complete"), List(3) { next() })
            manager.extracTraveInfoByText("Hotel near the park. Train at 10:30.", splitCallback)
            // The extraction returns only the train sentence as its single piece.
            assertEquals(listOf("piece 0 Train at 10:30.", "complete"), List(2) { next() })
            manager.summaryByTextWithSplit("Flights are booked. Hotel next.", splitCallback)
            assertEquals(listOf("piece 0 Flights are booked.", "complete"), List(2) { next() })
            // Delegates to splitCallback but trims each piece to 13 characters ("ja-JP: Flight")
            // and cancels after the first one.
            manager.translateByTextWithSplit(text, null, LanguageType.JA_JP, object : ISplitRequestCallback by splitCallback {
                override fun onSplitResult(index: Int, result: String) {
                    splitCallback.onSplitResult(index, result.take(13))
                    manager.cancelSplitRequest()
                }
            })
            assertEquals("piece 0 ja-JP: Flight", next())
            // After the cancel, neither piece 1 nor complete arrives.
            assertEquals(null, events.poll(1, TimeUnit.SECONDS))
        }
    }

    @Test
    fun textIsSpokenInOneRequest() {
        CloudStubServer().use { server ->
            assertTrue(TestDevice(server.url).registerAndConnect())
            manager.textToSpeech("c1", "hello", "r5", 1.0f, "voice1", null, ttsCallback)
            val body = JSONObject(next())
            assertEquals("r5", body.getString("reqid"))
            // For the five characters of "hello" at the default 16000 rate, the decoded audio is 2
            // × 16 × 80 × 5 = 12800 bytes.
            assertEquals(2 * 16 * 80 * 5, Base64.getDecoder().decode(body.getString("data")).size)
        }
    }
}
