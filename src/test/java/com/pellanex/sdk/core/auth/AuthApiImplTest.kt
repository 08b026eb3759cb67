package com.pellanex.sdk.core.auth

import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig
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
            device.sendAuth()
            assertTrue(device.awaitAuthenticated())
            assertEquals(1, device.signRequests)
        }
    }

    @Test
    fun connectFailsForADeviceTheCloudDoesNotKnowOrAWrongSign() {
        CloudStubServer().use { server ->
            val stranger = TestDevice(server.url)
            FGSInfoConfig.sProductKey = "pk-test"
            FGSInfoConfig.sDeviceSecret = "never-registered"
            AliAgentImpl.sAuthTimestamp = "1700000000000"
            stranger.sendAuth()
            assertFalse(stranger.awaitAuthenticated())
            assertTrue(stranger.failure, stranger.failure!!.contains("401"))

            val forger = TestDevice(server.url).apply { secret = "not-its-secret" }
            assertFalse(forger.registerAndConnect())
            assertEquals("device sign mismatch", forger.failure)
        }
    }

    @Test
    fun authBeforeAnyRegistrationFailsAndTheDeviceStillAuthenticatesOnceRegistered() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            FGSInfoConfig.sDeviceSecret = null
            AliAgentImpl.sAuthTimestamp = null
            device.sendAuth()
            assertFalse(device.awaitAuthenticated())
            device.failure = null
            assertTrue(device.failure, device.registerAndConnect())
        }
    }
}
