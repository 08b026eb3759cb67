/*
 * Runs KeepAliveManager through one full start and stop under Robolectric. Starting only records a
 * service start, so the test creates and starts the service by hand from the recorded intent. The
 * service must post the configured notification in the foreground with the microphone,
 * connected-device and data-sync types, and a wake lock must be held. The test then waits for a
 * tick broadcast, stops the manager, and expects the service stop, the released lock and an ended
 * heartbeat thread.
 */
package com.pellanex.sdk.core.keepalive

import android.Manifest
import android.app.Notification
import android.content.pm.ServiceInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class KeepAliveManagerTest {

    @Test
    fun startRunsTheServiceInForegroundHoldsTheWakeLockAndTicksUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        // granted at install on a device, as a normal permission the manifest declares
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK)
        val manager = KeepAliveManager.getInstance()
        // The title, content and channel set here are what the foreground notification is checked
        // against.
        manager.setNotificationConfig(
            NotificationConfig.Builder()
                .setChannelId("chat").setChannelName("Chat")
                .setTitle("Listening").setContent("Earbuds connected")
                .setIconResId(android.R.drawable.ic_btn_speak_now)
                .build()
        )
        manager.startKeepAlive(app)
        assertTrue(manager.isKeepAliveEnabled)

        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveManager.KeepAliveService::class.java.name, started.component!!.className)
        // Reuses the intent the manager recorded, so the service sees the same component and
        // extras; start flags are 0 and startId is 1.
        val service = Robolectric.buildService(KeepAliveManager.KeepAliveService::class.java, started)
            .create().startCommand(0, 1)
        val shadowService = shadowOf(service.get())
        val notification = shadowService.lastForegroundNotification
        assertEquals("Listening", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Earbuds connected", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("chat", notification.channelId)
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            service.get().foregroundServiceType
        )
        // Takes the most recently created wake lock, so this expects the service to have made the
        // last one.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // The tick comes from another thread, so the main looper is idled in a loop for up to 2
        // seconds until a broadcast with the tick action appears.
        val deadline = System.currentTimeMillis() + 2000
        while (shadowOf(app).broadcastIntents.none { it.action == KeepAliveManager.ACTION_KEEPALIVE_TICK }) {
            assertTrue("no tick broadcast", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        manager.stopKeepAlive(app)
        assertFalse(manager.isKeepAliveEnabled)
        // The stop recorded by stopKeepAlive must name the same component as the start.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        assertFalse(wakeLock.isHeld)
        // The service is destroyed by hand as well; the heartbeat thread is then looked up by name
        // and given one second to end.
        service.destroy()
        val heartbeat = Thread.getAllStackTraces().keys.firstOrNull { it.name == "KeepAliveHeartbeatThread" }
        heartbeat?.join(1000)
        // If no thread of that name exists, the check passes as well.
        assertFalse(heartbeat?.isAlive ?: false)
    }
}
