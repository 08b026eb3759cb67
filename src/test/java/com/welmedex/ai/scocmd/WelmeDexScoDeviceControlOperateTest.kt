/*
 * Display-device control through WelmeDexScoDeviceControlOperate against the stand-in: commands
 * out through ScoProtocolEncoder, replies and events back through ScoEventParser to the command
 * callbacks and the listener, including a refused empty audio chunk.
 */
package com.welmedex.ai.scocmd

import nk.ScoEventListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInScreenCase

@RunWith(RobolectricTestRunner::class)
class WelmeDexScoDeviceControlOperateTest {
    @Test
    fun commandsOutAndEventsBack() {
        // The operate is an object used without construction; nothing in this test clears the
        // callback or listener it sets.
        val op = WelmeDexScoDeviceControlOperate
        val seen = mutableListOf<String>()
        op.setSdkDataCallback(StandInScreenCase().scoLink)
        op.setEventListener(object : ScoEventListener {
            override fun onStateEvent(data: ByteArray) { seen.add("state ${data.toList()}") }
            override fun onResponseEvent(response: ScoResponse) { seen.add("response ${response.code()} ${response.isSuccess()}") }
            override fun onTextEvent(text: String, isFinal: Boolean) { seen.add("text $text $isFinal") }
        })
        op.sendFunctionState(ScoAIFunctionType.SMART_CHAT, ScoAIFunctionState.OPEN) { ok, code, msg -> seen.add("function $ok $code $msg") }
        op.sendAudioControl(ScoAIAudioControl.START, ScoAIAudioCodecType.OPUS) { ok, _, _ -> seen.add("control $ok") }
        // An empty chunk is refused. Its callback gets false, -1 and Failed, and the response
        // event that follows is not a success.
        op.sendAudioData(ByteArray(0)) { ok, code, msg -> seen.add("audio $ok $code $msg") }
        op.sendDialogState(ScoAIDialogState.IDLE, ScoAIEmotion.HAPPY) { ok, _, _ -> seen.add("dialog $ok") }
        op.sendText(ScoCurrentFunction.RECORDING, ScoTextSource.LLM, 0, 80, 0, 1, 12, 5, 25, true, 9, 30, false, 0, "你好") { ok, _, _ -> seen.add("textcb $ok") }
        // For each command its callback comes first, then the listener's response event, in
        // sending order. Audio START adds a state event [1, 0], and the text command adds a text
        // event echoing the sent text and its final flag.
        assertEquals(listOf(
            "function true 0 Success", "response 43600 true",
            "control true", "response 43601 true", "state [1, 0]",
            "audio false -1 Failed", "response 43602 false",
            "dialog true", "response 43603 true",
            "textcb true", "response 43604 true", "text 你好 true"
        ), seen)
    }
}
