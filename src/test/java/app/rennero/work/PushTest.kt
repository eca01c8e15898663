/*
 * Robolectric tests of the push plugin, driven through the Capacitor bridge with Page against a
 * local PushServer created for each test. Each test launches the app, calls plugin methods and
 * posts notifications to the server over HTTP. It then polls for registration, posted
 * notifications or JS events, because delivery runs on the engine's own thread. The After method
 * stops the engine and clears the listener lists. PushEngine's instance and those lists are
 * process-wide, so without this they would carry into the next test.
 */
package app.rennero.work

import PushServer
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.onesignal.OneSignal
import com.onesignal.internal.NotificationClickReceiver
import com.onesignal.internal.NotificationOpenActivity
import com.onesignal.internal.PushEngine
import com.onesignal.internal.PushService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** RenneroPush's push jobs, driven through Capacitor's bridge against the stand-in push server. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server = PushServer(0)
    private val controller = Device.launch()
    private val page = Page(controller.get())
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stop() {
        // Stops the engine thread and drops the instance, so the next test's initialize starts an
        // engine of its own.
        PushEngine.instanceOrNull()?.stop()
        // Listeners added through the plugin in this test would otherwise still fire in the next
        // one.
        OneSignal.Notifications.lifecycleListeners.clear()
        OneSignal.Notifications.clickListeners.clear()
        server.stop()
    }

    /**
     * The extra options are appended inside the JSON object, so they must begin with a comma, as
     * in ,"suppressForegroundNotifications":false.
     */
    private fun initialize(options: String = "") =
        page.call("initialize", """{"serverUrl":"${server.url()}","appId":"app-1"$options}""")

    /** The id that the server gave this device, once it has registered. */
    private fun subscriptionId(): String {
        // Polls up to 500 times with 20 ms pauses, about 10 s, because registration happens on the
        // engine's thread after initialize returns. An empty optString means no id yet.
        repeat(500) {
            val id = page.call("getSubscriptionId").getJSONObject("data").optString("subscriptionId")
            if (id.isNotEmpty()) return id
            Thread.sleep(20)
        }
        throw AssertionError("the device never registered")
    }

    /** Sends a notification through the server, as a person does with curl. */
    private fun send(target: String, notification: String): JSONObject {
        // Posts to the server directly, not through the device. target is a raw JSON member such
        // as "subscription_id":"…" or "external_id":"u-1".
        val connection = URL("${server.url()}/apps/app-1/notifications").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{$target,"notification":$notification}""".toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /**
     * Waits for registration first, so the server already knows the id it is asked to target.
     */
    private fun sendToDevice(notification: String) = send(""""subscription_id":"${subscriptionId()}"""", notification)

    /**
     * Polls every 20 ms for up to 500 rounds until at least count notifications are posted, then
     * returns all of them.
     */
    private fun awaitPosted(count: Int) = (1..500).firstNotNullOfOrNull {
        Thread.sleep(20)
        notifications.allNotifications.takeIf { it.size >= count }
    } ?: throw AssertionError("not posted")

    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    @Test
    fun initializeChecksItsOptionsThenRegistersTheDevice() {
        // Option checks fail with their own message before any engine starts: first an http URL,
        // then a missing appId.
        assertEquals("serverUrl must start with https://",
            error(page.call("initialize", """{"serverUrl":"http://127.0.0.1","appId":"app-1"}""")))
        assertEquals("appId is required", error(page.call("initialize", """{"serverUrl":"${server.url()}"}""")))
        assertTrue(initialize().getBoolean("success"))
        // The server counts this registered device as one recipient.
        assertEquals(1, sendToDevice("{}").getInt("recipients"))
    }

    @Test
    fun foregroundArrivalGoesToJsAndIsPostedOnlyWhenNotSuppressed() {
        // The listener is added before initialize, so it exists before any arrival.
        val received = page.listen("pushReceived")
        initialize()
        sendToDevice("""{"id":"n-1","title":"Task","body":"Due","data":{"path":"/tasks/7"}}""")
        val data = page.next(received)!!.getJSONObject("data")
        assertEquals("n-1 Task Due /tasks/7",
            listOf("notificationId", "title", "body").joinToString(" ") { data.getString(it) } + " " +
                data.getJSONObject("data").getString("path"))
        // In the foreground with default options, the arrival reaches JS and nothing is posted, so
        // suppression is the default.
        assertTrue(notifications.allNotifications.isEmpty())

        // Initializing again with suppression off must let the next foreground arrival both reach
        // JS and be posted.
        initialize(""","suppressForegroundNotifications":false""")
        sendToDevice("""{"id":"n-2","title":"Shown"}""")
        page.next(received)!!
        assertEquals("Shown", awaitPosted(1)[0].extras.getString("android.title"))
    }

    @Test
    fun backgroundArrivalIsPostedOnItsChannelWithItsPath() {
        initialize()
        // Pausing and stopping the activity takes the app out of the foreground, so arrivals are
        // posted.
        controller.pause().stop()
        sendToDevice("""{"title":"Urgent","android_channel_id":"crm_urgent","data":{"path":"/tasks/7"}}""")
        sendToDevice("""{"title":"Other","android_channel_id":"no_such_channel"}""")
        // Sorts on a boolean, and false sorts first, so Urgent comes first whatever the order of
        // arrival.
        val (urgent, other) = awaitPosted(2).sortedBy { it.extras.getString("android.title") != "Urgent" }
        assertEquals("crm_urgent", urgent.channelId)
        assertEquals("/tasks/7", urgent.extras.getString("rennero_path"))
        // An unknown channel id falls back to the default channel.
        assertEquals("rennero_push_default", other.channelId)
    }

    @Test
    fun tapGoesToJsAndOpensTheLaunchUrlOnce() {
        val clicked = page.listen("pushClicked")
        initialize()
        controller.pause().stop()
        sendToDevice("""{"id":"n-3","title":"Open","url":"https://rennero.app/tasks/7"}""")
        // The tap starts NotificationOpenActivity. Creating it runs the click handling, and idling
        // the looper delivers the JS event and the URL launch.
        awaitPosted(1)[0].contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(NotificationOpenActivity::class.java.name, tap.component!!.className)
        Robolectric.buildActivity(NotificationOpenActivity::class.java, tap).create()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("n-3", page.next(clicked)!!.getJSONObject("data").getString("notificationId"))
        assertEquals("https://rennero.app/tasks/7", shadowOf(app).nextStartedActivity.dataString)
        // A click already handed to a listening page must not also be kept for takeLaunchClick.
        assertFalse(page.call("takeLaunchClick").getJSONObject("data").has("click"))
    }

    @Test
    fun takeLaunchClickReturnsAStoredClickOnceAndOnlyWithinTwoMinutes() {
        // Creates the tap activity directly with only a payload extra, so no posted notification
        // is needed.
        fun tap() {
            Robolectric.buildActivity(NotificationOpenActivity::class.java, Intent(app, NotificationOpenActivity::class.java)
                .putExtra(NotificationClickReceiver.EXTRA_PAYLOAD, """{"id":"n-4","title":"Later"}""")).create()
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap()
        assertEquals("n-4", page.call("takeLaunchClick").getJSONObject("data").getJSONObject("click").getString("notificationId"))
        // A second take returns nothing, because a stored click is given out once.
        assertFalse(page.call("takeLaunchClick").getJSONObject("data").has("click"))
        tap()
        val prefs = app.getSharedPreferences(NotificationClickReceiver.LAUNCH_PREFS, 0)
        val key = NotificationClickReceiver.KEY_LAST_CLICK
        // Backdates the stored click by 130 s, past the two-minute limit of 120 s, so it must no
        // longer be returned.
        val click = JSONObject(prefs.getString(key, null)!!).put("at", System.currentTimeMillis() - 130_000)
        prefs.edit().putString(key, click.toString()).commit()
        assertFalse(page.call("takeLaunchClick").getJSONObject("data").has("click"))
    }

    @Test
    fun loginTargetsThisDeviceByExternalIdUntilLogout() {
        // A blank externalId is rejected even before initialize.
        assertEquals("externalId is required", error(page.call("login", """{"externalId":" "}""")))
        val received = page.listen("pushReceived")
        initialize()
        assertTrue(page.call("login", """{"externalId":"u-1"}""").getBoolean("success"))
        // While logged in, the server finds this device by its external id as one recipient.
        assertEquals(1, send(""""external_id":"u-1"""", """{"id":"n-5"}""").getInt("recipients"))
        assertEquals("n-5", page.next(received)!!.getJSONObject("data").getString("notificationId"))
        page.call("logout")
        // After logout the external id no longer reaches any device.
        assertEquals(0, send(""""external_id":"u-1"""", """{"id":"n-6"}""").getInt("recipients"))
    }

    @Test
    fun clearDeliveredClearsOnePathOrAll() {
        initialize()
        controller.pause().stop()
        // Posts c-1 and c-2 under path /a and c-3 under /b.
        for (n in 1..3) sendToDevice("""{"id":"c-$n","data":{"path":"${if (n < 3) "/a" else "/b"}"}}""")
        awaitPosted(3)
        // Clearing /a removes 2, then clearing without a path removes the remaining 1.
        assertEquals(2, page.call("clearDelivered", """{"path":"/a"}""").getJSONObject("data").getInt("cleared"))
        assertEquals(1, page.call("clearDelivered").getJSONObject("data").getInt("cleared"))
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun batteryOptimisationAnswerFollowsTheDeviceAndTheRequestOpensTheSystemDialog() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Both answers are checked, so a plugin that returned a fixed value would fail.
        for (exempt in listOf(true, false)) {
            power.setIgnoringBatteryOptimizations(app.packageName, exempt)
            assertEquals(exempt, page.call("isBatteryOptimisationExempt").getJSONObject("data").getBoolean("exempt"))
        }
        page.call("requestBatteryOptimisationExemption")
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.action)
        // The data URI carries this app's package name.
        assertEquals("package:app.rennero.work", dialog.dataString)
    }

    @Test
    fun backgroundDeliveryStartsAndStopsTheServiceWhichRestartsTheEngine() {
        // Enabling starts PushService even before initialize, and keeps the choice in prefs.
        page.call("enableBackgroundDelivery")
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        initialize()
        // Stops the engine, so the service itself must start one from the server URL and app id
        // that initialize kept.
        PushEngine.instanceOrNull()!!.stop()
        // onStartCommand finds background delivery enabled and calls startFromKept, which brings
        // back an engine.
        Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        assertNotNull(PushEngine.instanceOrNull())
        page.call("disableBackgroundDelivery")
        // Disabling stops the service and keeps the choice, so a recreated service stops itself.
        assertEquals(PushService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
