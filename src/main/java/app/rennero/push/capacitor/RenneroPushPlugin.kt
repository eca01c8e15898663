/*
 * Exposes OneSignal push features to JavaScript through Capacitor plugin methods, each wrapped by
 * guarded so that a thrown error rejects the call instead of escaping. initialize must run first.
 * It points the SDK at the given server, starts it with the app id and, once per plugin instance,
 * registers the foreground and click listeners that emit events to JS. Launch clicks are shared
 * with the click receiver through a private SharedPreferences file: takeLaunchClick reads it once,
 * and the live click listener clears it. The other methods wrap single SDK or NotificationManager
 * calls and resolve with small result objects.
 */
package app.rennero.push.capacitor

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.NotificationClickEvent
import com.onesignal.notifications.NotificationWillDisplayEvent
import org.json.JSONObject

/**
 * Capacitor bridge to the native OneSignal SDK.
 *
 * Foreground arrivals are forwarded as `pushReceived` and taps as
 * `pushClicked`. A tap that happens while no JS listener is attached is
 * persisted by the native click receiver in [LAUNCH_PREFS]; JS picks it up
 * once through [takeLaunchClick].
 */
@CapacitorPlugin(name = "RenneroPush")
class RenneroPushPlugin : Plugin() {
    /** Guards multiple initialize() calls against registering duplicate
     *  foreground/click listeners. */
    private var listenersRegistered = false

    /**
     * Read each time a notification is about to show in the foreground, so a later initialize call
     * changes how the already registered listener behaves. It stays true until initialize sets it.
     */
    private var suppressForeground: Boolean = true

    /**
     * Runs a plugin method body and turns any Throwable into a rejection that carries its message,
     * or the class's simple name when the message is null. The body must resolve or reject the
     * call itself, and return@guarded after a reject ends it early.
     */
    private fun guarded(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            call.reject(t.message ?: t.javaClass.simpleName)
        }
    }

    @PluginMethod
    fun initialize(call: PluginCall) = guarded(call) {
        // A missing value becomes an empty string, so the https check below rejects it.
        // Surrounding whitespace is trimmed before the check.
        val serverUrl = (call.getString("serverUrl") ?: "").trim()
        val appId = (call.getString("appId") ?: "").trim()
        if (!serverUrl.startsWith("https://")) {
            call.reject("serverUrl must start with https://")
            return@guarded
        }
        if (appId.isEmpty()) {
            call.reject("appId is required")
            return@guarded
        }

        // The server URL is set before initWithContext, so the SDK starts against it.
        OneSignal.setServerURL(serverUrl)
        OneSignal.initWithContext(context, appId)
        // A missing option yields the default true. Only an explicit false lets OneSignal display
        // foreground notifications itself.
        suppressForeground = call.getBoolean("suppressForegroundNotifications", true) == true

        // The flag is set before registering, so a repeated initialize skips straight to applying
        // background delivery.
        if (!listenersRegistered) {
            listenersRegistered = true

            OneSignal.Notifications.addForegroundLifecycleListener(object : INotificationLifecycleListener {
                override fun onWillDisplay(event: NotificationWillDisplayEvent) {
                    val n = describe(
                        event.notification.notificationId,
                        event.notification.title,
                        event.notification.body,
                        event.notification.additionalData,
                    )
                    if (suppressForeground) {
                        // preventDefault stops OneSignal from showing the notification.
                        // pushReceived is emitted either way.
                        event.preventDefault()
                    }
                    notifyListeners("pushReceived", n)
                }
            })

            OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                override fun onClick(event: NotificationClickEvent) {
                    // The click is delivered live, so the persisted copy must not be replayed later.
                    clearLaunchClick()

                    val n = describe(
                        event.notification.notificationId,
                        event.notification.title,
                        event.notification.body,
                        event.notification.additionalData,
                    )
                    notifyListeners("pushClicked", n)
                }
            })

            // Background delivery is enabled unless the option is explicitly false, on the first
            // call and on later ones alike. It is never disabled here.
            if (call.getBoolean("backgroundDelivery", true) == true) {
                OneSignal.enableBackgroundDelivery(context)
            }
        } else {
            if (call.getBoolean("backgroundDelivery", true) == true) {
                OneSignal.enableBackgroundDelivery(context)
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun login(call: PluginCall) = guarded(call) {
        val externalId = (call.getString("externalId") ?: "").trim()
        if (externalId.isEmpty()) {
            call.reject("externalId is required")
            return@guarded
        }
        OneSignal.login(externalId)
        call.resolve()
    }

    /**
     * Consumes (read + clear, exactly once) the last persisted push click.
     * Returns an object without `click` when nothing is pending or when the
     * stored click is older than two minutes.
     */
    @PluginMethod
    fun takeLaunchClick(call: PluginCall) = guarded(call) {
        val prefs = context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LAST_CLICK, null)
        // The entry is removed before it is parsed, so an unreadable or stale click is dropped too
        // and a second call finds nothing.
        prefs.edit().remove(KEY_LAST_CLICK).apply()

        val ret = JSObject()
        if (raw != null) {
            val obj = runCatching { JSONObject(raw) }.getOrNull()
            // Stale clicks from an earlier session are ignored.
            val isFresh = obj != null && (System.currentTimeMillis() - obj.optLong("at")) < 120_000L
            // optLong returns 0 when "at" is missing, which makes the age huge and the click
            // stale. Example: at = 1_000_000 and now = 1_090_000 gives 90_000 ms, which is fresh,
            // while now = 1_130_000 gives 130_000, which is stale. Missing text fields come back
            // from optString as empty strings.
            if (isFresh && obj != null) {
                ret.put("click", describe(
                    obj.optString("notificationId"),
                    obj.optString("title"),
                    obj.optString("body"),
                    obj.optJSONObject("data"),
                ))
            }
        }
        // Resolves with an empty object when no fresh click was pending.
        call.resolve(ret)
    }

    private fun clearLaunchClick() {
        context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_LAST_CLICK).apply()
    }

    @PluginMethod
    fun logout(call: PluginCall) = guarded(call) {
        try {
            // Only IllegalStateException is swallowed, so logout still resolves. Any other error
            // reaches guarded and rejects.
            OneSignal.logout()
        } catch (_: IllegalStateException) {
            // An SDK state error on logout is ignored.
        }
        call.resolve()
    }

    @PluginMethod
    fun clearDelivered(call: PluginCall) = guarded(call) {
        // A null path clears every active notification of this app. Otherwise only notifications
        // whose "rennero_path" extra, set by NotificationRenderer from additionalData.path,
        // equals it are cleared.
        val path = call.getString("path")
        val manager = context.getSystemService(NotificationManager::class.java)
        var cleared = 0
        // Each match is cancelled by its own tag and id. Notifications without the extra have a
        // null tag and go only when path is null. Example: active notifications tagged /a, /a and
        // /b with path /a cancel two and resolve cleared = 2.
        for (n in manager.activeNotifications) {
            val extras = n.notification.extras
            val tag = extras?.getString("rennero_path")
            if (path == null || tag == path) {
                manager.cancel(n.tag, n.id)
                cleared += 1
            }
        }
        call.resolve(JSObject().put("cleared", cleared))
    }

    @PluginMethod
    fun getSubscriptionId(call: PluginCall) = guarded(call) {
        call.resolve(JSObject().put("subscriptionId", OneSignal.User.pushSubscription.id))
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) = guarded(call) {
        // Below API 33 notifications need no runtime permission, so granted is reported without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) {
                call.resolve(JSObject().put("granted", true))
            } else {
                // Resolves at once with granted false and requested true. The user's answer is not
                // reported through this call, so JS has to check again later.
                // REQ_POST_NOTIFICATIONS is only the request code handed to requestPermissions.
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS)
                call.resolve(JSObject().put("granted", false).put("requested", true))
            }
        } else {
            call.resolve(JSObject().put("granted", true))
        }
    }

    @PluginMethod
    fun isBatteryOptimisationExempt(call: PluginCall) = guarded(call) {
        call.resolve(JSObject().put("exempt", OneSignal.isBatteryOptimisationExempt(context)))
    }

    @PluginMethod
    fun requestBatteryOptimisationExemption(call: PluginCall) = guarded(call) {
        OneSignal.requestBatteryOptimisationExemption(context)
        call.resolve()
    }

    @PluginMethod
    fun enableBackgroundDelivery(call: PluginCall) = guarded(call) {
        OneSignal.enableBackgroundDelivery(context)
        call.resolve()
    }

    @PluginMethod
    fun disableBackgroundDelivery(call: PluginCall) = guarded(call) {
        OneSignal.disableBackgroundDelivery(context)
        call.resolve()
    }

    /**
     * Builds the event shape shared by pushReceived, pushClicked and takeLaunchClick's click. A
     * null data object becomes an empty one, so JS always receives an object there.
     */
    private fun describe(id: String?, title: String?, body: String?, data: JSONObject?): JSObject =
        JSObject()
            .put("notificationId", id)
            .put("title", title)
            .put("body", body)
            .put("data", data ?: JSONObject())

    private companion object {
        // Must match the keys used by NotificationClickReceiver.
        const val LAUNCH_PREFS = "rennero_push_launch"
        const val KEY_LAST_CLICK = "last_click"
        const val REQ_POST_NOTIFICATIONS = 1403
    }
}
