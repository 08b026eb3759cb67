/*
 * Drives OTACmdOperate against a stub device that CustomCommandManager is connected to, and checks
 * both what the device logged and what the OtaListener reported, in order. The listener puts each
 * start, success and error into one queue and each progress percent into another, and next waits
 * up to five seconds for the next event. The cases are a whole upload with its verify, the version
 * query, a stop partway through and a file that does not exist.
 */
package com.elvinex.bluetooth.custom.ota

import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.jieli.jl_rcsp.model.base.BaseError
import command.CustomCommandManager
import command.OnCustomCommandCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.OtaStubDevice
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class OTACmdOperateTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Made with the test instance, so each test gets a fresh stub, whose version bytes 1, 2, 3
     * come back after CMD_VERSION in the version query.
     */
    private val device = OtaStubDevice(byteArrayOf(1, 2, 3)).also { CustomCommandManager.connect(it) }
    private val events = LinkedBlockingQueue<String>()
    private val progress = LinkedBlockingQueue<Float>()
    private val listener = object : OTACmdOperate.OtaListener {
        override fun onStart(fileSize: Long) { events.add("start $fileSize") }
        override fun onProgress(percent: Float) { progress.add(percent) }
        override fun onSuccess() { events.add("success") }
        override fun onError(code: Int, message: String) { events.add("error $code") }
    }

    /**
     * Seeding Random with the size gives an image of that size the same content on every run; each
     * call rewrites the same fw.bin.
     */
    private fun firmware(size: Int): String =
        File(folder.root, "fw.bin").apply { writeBytes(Random(size).nextBytes(size)) }.path

    private fun next() = events.poll(5, TimeUnit.SECONDS)

    @Test
    fun firmwareGoesOverInNumberedPacketsAndVerifies() {
        // 136-byte packets carry 100 file bytes each: five data packets
        OTACmdOperate().startOta(firmware(500), 136, listener)
        assertEquals("start 500", next())
        assertEquals("success", next())
        assertEquals(listOf("start", "header 500", "end 500", "verify true"), device.log)
        // Progress is looked for by idling the Robolectric main looper in a loop for up to two
        // seconds, so reports queued there run before the 100 percent check.
        val deadline = System.currentTimeMillis() + 2000
        while (!progress.contains(100f) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(progress.contains(100f))
    }

    @Test
    fun versionStopAndMissingFile() {
        val ota = OTACmdOperate()
        val version = LinkedBlockingQueue<ByteArray>()
        ota.queryVersion(object : OnCustomCommandCallback {
            override fun onSuccess(device: BluetoothDevice?, data: ByteArray?) { version.add(data) }
            override fun onError(device: BluetoothDevice?, error: BaseError?) {}
        })
        assertArrayEquals(byteArrayOf(OtaCommand.CMD_VERSION, 1, 2, 3), version.poll(1, TimeUnit.SECONDS))

        // stopped after its first packets, a 200-packet image never ends or verifies
        ota.startOta(firmware(20000), 136, listener)
        assertEquals("start 20000", next())
        // Waits until the stub has taken some image bytes, so the stop lands after the transfer
        // has begun.
        while (device.image.size() == 0) Thread.sleep(5)
        ota.stopOta()
        Thread.sleep(100)
        assertEquals(listOf("start", "header 20000", "stop"), device.log)
        assertFalse(events.contains("success"))

        events.clear()
        ota.startOta(File(folder.root, "missing.bin").path, 136, listener)
        // A missing file still reports a start, with size 0, before error 1003.
        assertEquals("start 0", next())
        assertEquals("error 1003", next())
    }
}
