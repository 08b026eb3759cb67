/*
 * Covers device authentication through AuthApiImpl and AuthInfoManager. TestDevice registers with
 * CloudStubServer, sends an auth frame and signs each token it is asked to. The cases are a cached
 * reconnect needing no new sign, refusal of an unknown device, a wrong sign or an empty token, and
 * updateToken returning the current, cached or newly signed token. AuthApiImpl and the config
 * classes are accessed statically, so tests set expireTime, deviceSecret, FGSInfoConfig and
 * AliAgentImpl fields directly to choose a path.
 */
package com.pellanex.sdk.core.auth

import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig
import com.pellanex.sdk.resp.AuthInfoRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import stubs.CloudStubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AuthApiImplTest {

    @Test
    fun registeredDeviceIsAuthenticatedWithItsSignAndReconnectsFromTheCache() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            // On failure, the assertion message is the device's failure text.
            assertTrue(device.failure, device.registerAndConnect())
            assertTrue(AuthApiImpl.isAuthSuccess())
            var info: AuthInfoRes? = null
            AuthInfoManager.getAuthInfo(device.auth, object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) { info = authInfoRes }
                override fun onLoadFailed() {}
            })
            assertEquals(device.bean.deviceName, info!!.deviceName)
            // The loaded auth info matches the device's name and the businessSign AuthApiImpl
            // holds after connecting.
            assertEquals(AuthApiImpl.businessSign, info!!.businessSign)

            // Disconnected and connected again: the encrypted cache holds the token, so the device signs nothing new.
            device.auth.disconnect(device.bean)
            assertFalse(AuthApiImpl.isAuthSuccess())
            device.sendAuth()
            assertTrue(device.awaitAuthenticated())
            // Across both connects the device was asked to sign only once.
            assertEquals(1, device.signRequests)
        }
    }

    @Test
    fun connectFailsForADeviceTheCloudDoesNotKnowOrAWrongSign() {
        CloudStubServer().use { server ->
            val stranger = TestDevice(server.url)
            FGSInfoConfig.sProductKey = "pk-test"
            FGSInfoConfig.sDeviceSecret = "never-registered"
            // Auth inputs set by hand for a device the cloud never registered.
            AliAgentImpl.sAuthTimestamp = "1700000000000"
            stranger.sendAuth()
            assertFalse(stranger.awaitAuthenticated())
            // The cloud answers 401, which appears in the connect failure text.
            assertTrue(stranger.failure, stranger.failure!!.contains("401"))

            val forger = TestDevice(server.url).apply { secret = "not-its-secret" }
            assertFalse(forger.registerAndConnect())
            // The wrong secret is set beforehand, and registerAndConnect keeps a non-empty secret,
            // so the cloud rejects the sign.
            assertEquals("device sign mismatch", forger.failure)
        }
        MockWebServer().use { cloud ->
            cloud.enqueue(MockResponse().setBody("{\"token\":\"\"}"))
            val device = TestDevice(cloud.url("/").toString().removeSuffix("/"))
            device.sendAuth()
            assertFalse(device.awaitAuthenticated())
            assertEquals("empty token", device.failure)
        }
    }

    @Test
    fun updateTokenReportsTheValidTokenOrOnceARenewedOne() {
        CloudStubServer().use { server ->
            ConnectedDeviceManager.getInstance().deviceList.clear()   // this test's device is the master one
            val device = TestDevice(server.url)
            assertTrue(device.failure, device.registerAndConnect())
            val updates = LinkedBlockingQueue<String>()
            val callback = object : IAuthInfoUpdateCallback {
                override fun onUpdateSuccess(authInfoRes: AuthInfoRes) { updates.add(authInfoRes.token) }
                override fun onUpdateFailed() { updates.add("failed") }
            }
            val token = AuthApiImpl.token
            device.auth.updateToken(callback)
            // Expired with no secret held: the device connects again, here from the cache.
            AuthApiImpl.expireTime = 0
            device.auth.updateToken(callback)
            // A valid token is reported as it is. An expired one with no secret is recovered by
            // reconnecting from the cache, so both reports carry the same token.
            assertEquals(listOf(token, token), List(2) { updates.poll(5, TimeUnit.SECONDS) })
            // Expired with the secret held: a new token is signed and reported.
            AuthApiImpl.expireTime = 0
            AuthApiImpl.deviceSecret = device.secret
            device.auth.updateToken(callback)
            assertNotEquals(token, updates.poll(5, TimeUnit.SECONDS)!!)
            // The renewal stores a new expiry that lies in the future.
            assertTrue(AuthApiImpl.expireTime > System.currentTimeMillis())
            // The renewed token is reported once only.
            assertNull(updates.poll(1, TimeUnit.SECONDS))
        }
    }

    @Test
    fun authBeforeAnyRegistrationFailsAndTheDeviceStillAuthenticatesOnceRegistered() {
        CloudStubServer().use { server ->
            val device = TestDevice(server.url)
            FGSInfoConfig.sDeviceSecret = null
            AliAgentImpl.sAuthTimestamp = null
            device.sendAuth()
            // Auth fails while there is no device secret and no timestamp.
            assertFalse(device.awaitAuthenticated())
            // Cleared because awaitAuthenticated reports success only when failure is null, and
            // registerAndConnect does not reset it.
            device.failure = null
            assertTrue(device.failure, device.registerAndConnect())
        }
    }
}
