package com.pellanex.sdk.core.auth

import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.common.utils.SignUtils
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.IAiAgent
import com.pellanex.sdk.core.auth.api.IConnectCallback
import com.pellanex.sdk.core.auth.callback.IRegisterCallback
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback
import com.pellanex.sdk.core.network.NetworkConstants
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the earbud in tests: it is registered with the cloud stand-in and signs tokens with its secret. */
class TestDevice(serverUrl: String) : IAiAgent, IConnectCallback {
    val bean = BluetoothDeviceBean(UUID.randomUUID().toString()).apply { deviceName = "dev-" + deviceId.take(8) }
    var secret = ""
    var signRequests = 0
    var failure: String? = null
    private var authenticated = CountDownLatch(1)
    val auth: AuthApiImpl

    init {
        SdkHolder.getInstance().init(RuntimeEnvironment.getApplication())
        NetworkConstants.CUSTOM_DOMAIN = serverUrl
        AiAgentSdk.getInstance().setAgent(this)
        auth = SdkHolder.getInstance().getAuthManager()
        auth.addLpConnectStateCallback(this)
    }

    /** Registers the device, then connects it as the agent does; true once the SDK reports it authenticated. */
    fun registerAndConnect(): Boolean {
        auth.doRegister(bean, "pk-test", bean.deviceName, "product-secret", "1700000000000", "n1", object : IRegisterCallback {
            override fun onRegisterSuccess(b: BluetoothDeviceBean, pk: String, dn: String, ds: String, ts: String, sonce: String) {
                secret = ds
                deviceConnect(b)
            }

            override fun onRegisterFailed(b: BluetoothDeviceBean, error: String, code: Int) {
                failure = error
                authenticated.countDown()
            }
        })
        return awaitAuthenticated()
    }

    fun awaitAuthenticated(): Boolean {
        assertTrue(authenticated.await(10, TimeUnit.SECONDS))
        authenticated = CountDownLatch(1)
        return failure == null
    }

    override fun deviceConnect(bluetoothDeviceBean: BluetoothDeviceBean) =
        auth.doConnect(bluetoothDeviceBean, "pk-test", bluetoothDeviceBean.deviceName, secret)

    override fun getSignByTokenFromDevice(b: BluetoothDeviceBean, token: String, timestamp: String, appId: String) {
        signRequests++
        AliAgentImpl.sGetSignTimestamp = timestamp
        auth.onSignUpdated(b, SignUtils.hmacSHA256(secret,
            "appId=$appId&token=$token&productKey=pk-test&deviceName=${b.deviceName}&timestamp=$timestamp"))
    }

    override fun checkFgsState(b: BluetoothDeviceBean, callback: IFgsStateCheckCallback) = callback.onFgsCheckSuccess(b)

    override fun onIotConnected(b: BluetoothDeviceBean) {}

    override fun onAuthentication(b: BluetoothDeviceBean) {
        if (b === bean) authenticated.countDown()
    }

    override fun onIotDisconnected(b: BluetoothDeviceBean) {}

    override fun onIotConnectFailure(b: BluetoothDeviceBean, error: String, code: Int) {
        if (b === bean) { failure = error; authenticated.countDown() }
    }
}
