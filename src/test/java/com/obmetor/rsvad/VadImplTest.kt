/*
 * Checks that VadImpl, given a licence that SDKLicenseManager refuses, reports it through
 * InitCallback.onFailure with the REFUSED code and then stays inert.
 */
package com.obmetor.rsvad

import com.obmetor.rsvad.verify.SDKLicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VadImplTest {
    @Test
    fun refusedLicenceFailsInitAndLeavesTheDetectorOff() {
        val outcome = LinkedBlockingQueue<Int>()
        val vad = VadImpl()
        vad.init(RuntimeEnvironment.getApplication(), "some-licence", Config(), object : InitCallback {
            override fun onSuccess() { outcome.add(0) }
            override fun onFailure(code: Int, message: String) { outcome.add(code) }
        })
        assertEquals(SDKLicenseManager.REFUSED, outcome.poll(5, TimeUnit.SECONDS))
        // 1600 samples at amplitude 20000, loud input, still leave vad_status at 0 and no engine
        // created after the failed init.
        vad.acceptwaveform(ShortArray(1600) { 20000 })
        assertEquals(0, vad.vad_status())
        assertNull(vad.engine)
    }
}
