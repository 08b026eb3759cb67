package com.pellanex.sdk.core.auth

import android.Manifest
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.common.utils.SignUtils
import com.pellanex.sdk.core.auth.api.IConnectCallback
import com.pellanex.sdk.core.auth.callback.IRegisterCallback
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler
import com.pellanex.sdk.core.device.bt.entity.BleData
import com.pellanex.sdk.core.device.bt.entity.BleHeader
import com.pellanex.sdk.core.device.bt.entity.BlePayload
import com.pellanex.sdk.core.keepalive.KeepAliveManager
import com.pellanex.sdk.core.network.NetworkConstants
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.BleDataParser
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays the earbud in tests: registered with the cloud stand-in, it talks to the SDK in BLE frames (in through
 * BtMsgReceiverHandler.onReceiverData, out through the upload callback) and signs the tokens the SDK asks it to
 * sign with its secret. The frames it does not answer itself wait in [frames].
 */
class TestDevice(serverUrl: String) : IConnectCallback {
    val bean = BluetoothDeviceBean(UUID.randomUUID().toString()).apply { deviceName = "dev-" + deviceId.take(8) }
    var secret = ""
    var signRequests = 0
    var failure: String? = null
    val frames = LinkedBlockingQueue<BleData>()
    private var authenticated = CountDownLatch(1)
    private var msgId = 0
    private val receiver = BtMsgReceiverHandler.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    val auth: AuthApiImpl

    init {
        SdkHolder.getInstance().init(app)
        NetworkConstants.CUSTOM_DOMAIN = serverUrl
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK)
        auth = SdkHolder.getInstance().getAuthManager()
        auth.addLpConnectStateCallback(this)
        receiver.init { _, frame -> onFrame(BleDataParser.parseBleData(frame)) }
        // The receiver's looper thread starts with its first init.
        val handler = BtMsgReceiverHandler::class.java.getDeclaredField("mDataHandler").apply { isAccessible = true }
        while (handler.get(receiver) == null) Thread.sleep(1)
    }

    /** Registers the device, then asks the SDK to authenticate it; true once the SDK reports it authenticated. */
    fun registerAndConnect(): Boolean {
        auth.doRegister(bean, "pk-test", bean.deviceName, "product-secret", "1700000000000", "n1", object : IRegisterCallback {
            override fun onRegisterSuccess(b: BluetoothDeviceBean, pk: String, dn: String, ds: String, ts: String, sonce: String) {
                if (secret.isEmpty()) secret = ds
                sendAuth()
            }

            override fun onRegisterFailed(b: BluetoothDeviceBean, error: String, code: Int) {
                failure = error
                authenticated.countDown()
            }
        })
        return awaitAuthenticated()
    }

    /**
     * Asks for auth (command 79, data type 1) with its product key and device name. The app keeps its foreground
     * service running until [awaitAuthenticated], as the SDK's agent lets devices connect only then.
     */
    fun sendAuth() {
        KeepAliveManager.getInstance().startKeepAlive(app)
        val pk = "pk-test".toByteArray()
        val dn = bean.deviceName.toByteArray()
        send(79, byteArrayOf(1, 0, pk.size.toByte()) + pk + byteArrayOf(dn.size.toByte()) + dn)
    }

    fun send(cmd: Int, datas: ByteArray, id: Int = ++msgId and 0xFF, split: Int = 0, index: Int = 0, answer: Boolean = false) =
        receiver.onReceiverData(bean, BleDataParser.buildBleData(BleData(BleHeader(id, split, index, answer), BlePayload(cmd, datas))))

    /** The next frame from the SDK that the device does not answer itself. */
    fun next(): BleData = frames.poll(5, TimeUnit.SECONDS)!!

    fun awaitAuthenticated(): Boolean {
        val done = authenticated.await(10, TimeUnit.SECONDS)
        KeepAliveManager.getInstance().stopKeepAlive(app)
        assertTrue(done)
        authenticated = CountDownLatch(1)
        return failure == null
    }

    private fun onFrame(frame: BleData) {
        if (frame.blePayload.cmdType != BleMsgManager.CMD_DEVICE_SIGN) {
            frames.add(frame)
            return
        }
        signRequests++
        val datas = frame.blePayload.datas
        val req = JSONObject(String(datas, 1, datas.size - 1))
        val sign = SignUtils.hmacSHA256(secret, "appId=${req.getString("appId")}&token=${req.getString("token")}" +
            "&productKey=pk-test&deviceName=${bean.deviceName}&timestamp=${req.getString("timestamp")}")
        send(BleMsgManager.CMD_DEVICE_SIGN, byteArrayOf(1) + sign.toByteArray(), frame.header.msgId, answer = true)
    }

    override fun onIotConnected(b: BluetoothDeviceBean) {}

    override fun onAuthentication(b: BluetoothDeviceBean) {
        if (b === bean) authenticated.countDown()
    }

    override fun onIotDisconnected(b: BluetoothDeviceBean) {}

    override fun onIotConnectFailure(b: BluetoothDeviceBean, error: String, code: Int) {
        if (b === bean) { failure = error; authenticated.countDown() }
    }
}
