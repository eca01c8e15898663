package app.rennero.work

import android.app.NotificationManager
import app.rennero.push.capacitor.RenneroPushPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity = Device.launch().get()

    @Test
    fun launchStartsTheBridgeWithRenneroPushAndLoadsThePage() {
        assertNotNull(activity.bridge.getPlugin("RenneroPush"))
        assertEquals(RenneroPushPlugin::class.java, activity.bridge.getPlugin("RenneroPush").instance.javaClass)
        assertEquals("https://localhost", shadowOf(activity.bridge.webView).lastLoadedUrl)
    }

    @Test
    fun launchCreatesTheWorkAndUrgentChannels() {
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("crm_work").importance)
        val urgent = manager.getNotificationChannel("crm_urgent")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, urgent.importance)
        assertTrue(urgent.shouldVibrate())
    }
}
