package com.pellanex.sdk.core.auth

import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.resp.AuthInfoRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStubServer

@RunWith(RobolectricTestRunner::class)
class AuthApiImplTest {

    @Test
    fun registeredDeviceIsAuthenticatedWithItsSignAndReconnectsFromTheCache() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            assertTrue(device.failure, device.registerAndConnect())
            assertTrue(AuthApiImpl.isAuthSuccess())
            var info: AuthInfoRes? = null
            AuthInfoManager.getAuthInfo(device.auth, object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) { info = authInfoRes }
                override fun onLoadFailed() {}
            })
            assertEquals(device.bean.deviceName, info!!.deviceName)
            assertEquals(AuthApiImpl.businessSign, info!!.businessSign)

            // Disconnected and connected again: the encrypted cache holds the token, so the device signs nothing new.
            device.auth.disconnect(device.bean)
            assertFalse(AuthApiImpl.isAuthSuccess())
            device.deviceConnect(device.bean)
            assertTrue(device.awaitAuthenticated())
            assertEquals(1, device.signRequests)
        }
    }

    @Test
    fun deviceTheCloudDoesNotKnowFailsTheConnect() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url).apply { secret = "never-registered" }
            AliAgentImpl.sAuthTimestamp = "1700000000000"
            device.deviceConnect(device.bean)
            assertFalse(device.awaitAuthenticated())
            assertTrue(device.failure, device.failure!!.contains("401"))
        }
    }
}
