package com.pellanex.sdk.business

import android.os.Looper
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.TestDevice
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.device.bt.entity.BleData
import com.pellanex.sdk.core.device.bt.entity.BleHeader
import com.pellanex.sdk.core.device.bt.entity.BlePayload
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.Shadows.shadowOf
import stubs.CloudStubServer
import support.BleDataParser
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceChatManagerTest {
    private val server = CloudStubServer()
    private val manager = VoiceChatManager.getInstance(RuntimeEnvironment.getApplication())
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : IVoiceChatCallback {
        override fun onError(code: Int, msg: String?) { events.add("error $code") }
        override fun onIntent(intent: VoiceChatIntent?, dialogId: Int, rawMessage: String?) {}
        override fun onAsr(id: Int, finished: Boolean, text: String?) { events.add("asr $id $text") }
        override fun onAudioFileSave(path: String?) {}
        override fun onOpen() {}
        override fun onStateChange(state: String?) {}
        override fun onStateChange(dialogId: Int, state: String) { events.add("state $dialogId $state") }
        override fun onResponse(id: Int, finished: Boolean, text: String?) { events.add("response $id $text") }
        override fun onSpeech(index: Int, diaId: Int, sampleRate: Int, data: ByteArray?) { events.add("speech $diaId ${data?.size}") }
        override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {}
    }
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** Runs the main looper, where the manager's Handler lives, until the next event arrives. */
    private fun next(): String? {
        repeat(250) {
            mainLooper.idle()
            events.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    private fun connect() {
        TestDevice(server.url).registerAndConnect()
        manager.setVoiceChatCallback(callback)
    }

    @After
    fun tearDown() {
        manager.release()
        ShadowAudioRecord.clearSource()
        server.close()
    }

    @Test
    fun speechIsAnsweredAndTheChatEndsTenSecondsAfterPlayback() {
        connect()
        // 10 quiet frames are cached, 10 loud ones start the dialog, 45 quiet ones (900 ms) end it
        TestMicrophone(List(10) { 0 } + List(10) { 3000 } + List(45) { 0 })
        manager.startVoiceChat()
        val asr = next()!!
        val id = asr.split(" ")[1].toInt()
        assertEquals("asr $id ${65 * 640} bytes of audio", asr)
        assertEquals("response $id echo: ${65 * 640} bytes of audio", next())
        assertEquals("speech $id ${2 * 16 * 40 * "echo: 41600 bytes of audio".length}", next())
        manager.audioPlayStart()
        manager.audioPlayEnd()
        mainLooper.idleFor(Duration.ofMillis(9900))
        assertNull(events.poll())
        mainLooper.idleFor(Duration.ofMillis(100))
        assertEquals("state $id over", events.poll())
    }

    @Test
    fun textAndImageGoThroughOneDialogAndFinishingStartsANewOne() {
        AuthApiImpl.setIsAuthSuccess(false)
        manager.setVoiceChatCallback(callback)
        manager.startVoiceChat()
        assertEquals("error -1002", next())
        connect()
        manager.recognizeImageByText("first", ByteArray(3), false)
        manager.recognizeImageByText("second", ByteArray(4), true)
        val seen = generateSequence { next() }.filterNot { it.startsWith("speech") }.take(4).toList()
        val n = seen.first { it.contains("first") }.split(" ")[1].toInt()
        assertEquals(listOf("response $n echo: first [image 3 bytes]", "response ${n + 1} echo: second [image 4 bytes]",
            "state ${n + 1} over", "state ${n + 1} over"), seen.sorted())
    }

    @Test
    fun earbudHearsPlaybackAndItsPlaybackEndArmsTheIdleTimeout() {
        connect()
        val frames = LinkedBlockingQueue<ByteArray>()
        val earbud = BluetoothDeviceBean("earbud")
        BleMsgManager.getInstance().init { _, frame -> frames.add(frame) }
        BleMsgManager.getInstance().initSuccess(earbud)
        manager.getBluetoothDeviceHandler().syncPlayTtsToDevice(7)
        val sent = BleDataParser.parseBleData(frames.poll(1, TimeUnit.SECONDS))
        assertEquals(74, sent.blePayload.cmdType)
        assertArrayEquals(byteArrayOf(3, 0, 0, 0, 7), sent.blePayload.datas)
        VoiceChatBtDataManager.getInstance().handMsg(BleData(BleHeader(1, 0, 0, false), BlePayload(74, byteArrayOf(4))))
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertEquals("over", events.poll()?.substringAfterLast(" "))
    }
}
