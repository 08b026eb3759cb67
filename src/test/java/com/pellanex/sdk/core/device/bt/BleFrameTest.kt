package com.pellanex.sdk.core.device.bt

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback
import com.pellanex.sdk.core.device.bt.entity.BleData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import support.BleDataParser

@RunWith(RobolectricTestRunner::class)
class BleFrameTest {

    @Test
    fun splitMessageIsJoinedInFrameOrderWhateverOrderItsFramesCome() {
        val sent = ArrayList<ByteArray>()
        val manager = BleMsgManager.getInstance()
        manager.init(IBtDataUploadCallback { _, frame -> sent.add(frame) })
        manager.setMsgMtu(20)   // 11 data bytes a frame
        val datas = ByteArray(30) { it.toByte() }
        manager.sendRequestMsgNoEncryption(BluetoothDeviceBean("dev"), 65, datas)
        assertEquals(3, sent.size)

        val joined = ArrayList<Message>()
        MsgPackageManage.getInstance().init(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { joined.add(Message.obtain(msg)) }
        })
        // The last frame arrives before the middle one: nothing is joined until all have come.
        for (i in intArrayOf(0, 2, 1)) MsgPackageManage.getInstance().handlePackageMsg(BleDataParser.parseBleData(sent[i]))
        ShadowLooper.idleMainLooper()
        assertEquals(1, joined.size)
        assertEquals(65, joined[0].what)
        assertArrayEquals(datas, (joined[0].obj as BleData).blePayload.datas)
    }
}
