package app.rennero.work

import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, outside the test run (README): launches MainActivity on Robolectric's device as
 * Android's launcher does and prints what the running app holds.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Device.launch().get()
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels
        println("WebView loaded: " + shadowOf(activity.bridge.webView).lastLoadedUrl)
        println("RenneroPush registered with the bridge: " + (activity.bridge.getPlugin("RenneroPush") != null))
        println("Notification channels: " + channels.joinToString { "${it.id} (importance ${it.importance})" })
    }
}
