/*
 * Screen-case control through WelmeDexScreenCaseControlOperate against the stand-in case: the
 * query family answered into its one-shot and general callbacks, the setting family answered by
 * status replies (accepted and refused values), and the AI sends that go to the display device.
 */
package com.welmedex.ai.casecmd

import android.bluetooth.BluetoothAdapter
import com.welmedex.ai.scocmd.ScoResponse
import com.welmedex.ai.scocmd.WelmeDexScoDeviceControlOperate
import gk.AppRuntime
import nk.ScoEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInScreenCase

@RunWith(RobolectricTestRunner::class)
class WelmeDexScreenCaseControlOperateTest {
    /**
     * StandInScreenCase answers the commands the SDK sends; its caseLink is wired in as the data
     * path in setUp.
     */
    private val case = StandInScreenCase()
    /**
     * Collects whatever reaches the general ScreenCaseCallback, kept apart from the per-query
     * callbacks.
     */
    private val general = mutableListOf<Any>()
    /**
     * A single shared instance, so callbacks set in one test stay set for the next; setUp sets the
     * shared ones again before each test.
     */
    private val op = WelmeDexScreenCaseControlOperate

    @Before
    fun setUp() {
        // A current device with a fixed address is set before any command is sent.
        AppRuntime.currentDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        op.setReceivedSdkDataCallBack(case.caseLink)
        op.setCallback(object : ScreenCaseCallback {
            override fun onBatteryLevel(level: BatteryLevel) { general.add(level) }
            override fun onState(state: StateData) { general.add(state) }
        })
    }

    @Test
    fun queriesComeBackParsedIntoTheirCallbacks() {
        val got = mutableListOf<Any>()
        // Each setter sends its query, and the reply is delivered before the next line runs, since
        // got is checked afterwards in call order with no waiting.
        op.setVersionInfoCallback { got.add(it) }
        op.setDeviceBatteryCallback { got.add(it) }
        op.setHeadsetNameCallback { got.add(it) }
        op.setScreenResolutionCallback { got.add(it.screenWidth to it.screenHeight); got.add(it.languageSupport.count { s -> s }) }
        op.setWallpaperInfoCallback { got.add(it) }
        op.setLanguageConfigCallback { got.add(it.flags.count { f -> f }) }
        op.setRemainingCapacityCallback { got.add(it) }
        op.setDeviceStatusCallback { got.add(it.leftEarConnect); got.add(it.volumeLevel) }
        // A callback registered for DEVICE_BATTERY gets the battery reply once more, after all the
        // others.
        op.registerQueryCallback(QueryType.DEVICE_BATTERY, DeviceBatteryCallback { got.add("again $it") })
        // Both language counts equal the number of DeviceLanguage entries, so every flag reads
        // true.
        val langs = DeviceLanguage.entries.size
        assertEquals(listOf<Any>(
            VersionData(1, 2), BatteryLevel(90, 80, 70), HeadsetAddress("11:22:33:44:55:66", "Stand-in buds"),
            240 to 320, langs, ScreenInfo(12, 4, 0, 0), langs, CapacityData(8_000_000, 3_000_000),
            DeviceConnectState.CONNECTED, 30, "again ${BatteryLevel(90, 80, 70)}"
        ), got)
        // Battery replies also reach the general callback, once for each of the two battery
        // queries.
        assertEquals(listOf<Any>(BatteryLevel(90, 80, 70), BatteryLevel(90, 80, 70)), general)
    }

    @Test
    fun settingsAreAnsweredByTheirStatusReplies() {
        val results = mutableListOf<String>()
        // Each setting callback gets ok, code and message from its status reply, and the results
        // arrive in call order.
        op.setNoiseModeCallback(NoiseMode.ON) { ok, code, msg -> results.add("noise $ok $code $msg") }
        op.setEqModeCallback(EqMode.ROCK) { ok, _, _ -> results.add("eq $ok") }
        op.setLanguageCallback(DeviceLanguage.ENGLISH) { ok, _, _ -> results.add("language $ok") }
        op.setIntSettingCallback(60) { ok, _, _ -> results.add("int $ok") }
        // Index 9 is refused: ok is false, the code is -1 and the message is Failed.
        op.setIndexSettingCallback(9) { ok, code, msg -> results.add("index $ok $code $msg") }
        op.sendColorSetting(1, 255, 0, 0, 0, 0, 255, 128) { ok, _, _ -> results.add("color $ok") }
        op.setFindHeadsetCallback(FindHeadsetMode.LEFT) { ok, _, _ -> results.add("find $ok") }
        // The status query that follows reports the values set above: ON, ROCK, ENGLISH, and 60 as
        // the volume from setIntSettingCallback.
        op.setDeviceStatusCallback { results.add("${it.noiseMode} ${it.eqMode} ${it.currentLanguage} ${it.volumeLevel}") }
        assertEquals(listOf(
            "noise true 0 Success", "eq true", "language true", "int true", "index false -1 Failed",
            "color true", "find true", "ON ROCK ENGLISH 60"
        ), results)
        // No callback is passed here, so the result shows only as the latest general state.
        op.sendWallpaperMode(WallpaperMode.BACKGROUND, 1, DialMode.DIGITAL, 2, 3)
        assertEquals(StateData(0xAA06, true), general.last())
    }

    @Test
    fun aiSendsGoToTheDisplayDevice() {
        val responses = mutableListOf<Int>()
        // AI sends go through ScoDeviceManager's callback to case.scoCaseLink.
        ScoDeviceManager.scoSdkCallback = case.scoCaseLink
        WelmeDexScoDeviceControlOperate.setEventListener(object : ScoEventListener {
            override fun onResponseEvent(response: ScoResponse) { responses.add(response.code()) }
        })
        op.sendAiFunctionState(AIFunctionType.SMART_CHAT, AIFunctionState.OPEN)
        op.sendAiDialogState(AIDialogState.LISTENING, AIEmotion.entries.first())
        op.sendAudioFrame(byteArrayOf(1, 2, 3))
        // One response code for each send, in order, while nothing arrives at case.received.
        assertEquals(listOf(43600, 43603, 43602), responses)
        assertTrue(case.received.isEmpty())
    }
}
