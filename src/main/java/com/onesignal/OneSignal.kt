/*
 * Exposes the push client's calls to the app: setServerURL must run before initWithContext starts
 * the single PushEngine, and login and logout then reach that engine through instanceOrNull,
 * throwing when none runs. The engine reads the listener lists in Notifications from its own
 * thread while the app adds to them. Battery exemption and background delivery calls go straight
 * to PowerManager, the system settings screen and PushService.
 */
package com.onesignal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.onesignal.internal.PushEngine
import com.onesignal.internal.PushService
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The push client: points it at the app's push server, starts its [PushEngine] and holds the
 * listeners that the engine calls.
 */
object OneSignal {
    /**
     * Volatile, so a URL written on one thread is seen by a later initWithContext on any other.
     */
    @Volatile
    private var serverUrl: String? = null

    fun setServerURL(url: String) {
        serverUrl = url
    }

    fun initWithContext(context: Context, appId: String) {
        // Throws IllegalStateException when no URL was set. A repeat call with the same URL and
        // app id keeps the running engine.
        PushEngine.start(context, checkNotNull(serverUrl) { "setServerURL must come first" }, appId)
    }

    fun login(externalId: String) = engine().setExternalId(externalId)

    /**
     * The engine sends the null as JSON null, which clears the device's external id on the server.
     */
    fun logout() = engine().setExternalId(null)

    private fun engine() = PushEngine.instanceOrNull() ?: throw IllegalStateException("initWithContext was not called")

    fun isBatteryOptimisationExempt(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    fun requestBatteryOptimisationExemption(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, for example
        // the application.
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun enableBackgroundDelivery(context: Context) = PushService.setEnabled(context, true)

    fun disableBackgroundDelivery(context: Context) = PushService.setEnabled(context, false)

    object Notifications {
        // Copy-on-write, so the engine's thread can iterate these lists without a lock while the
        // app adds listeners.
        internal val lifecycleListeners = CopyOnWriteArrayList<INotificationLifecycleListener>()
        internal val clickListeners = CopyOnWriteArrayList<INotificationClickListener>()

        fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) {
            lifecycleListeners += listener
        }

        fun addClickListener(listener: INotificationClickListener) {
            clickListeners += listener
        }
    }

    object User {
        /**
         * Built anew on each read. The id is null when no engine runs or no subscription id has
         * been kept yet.
         */
        val pushSubscription: PushSubscription
            get() = PushSubscription(PushEngine.instanceOrNull()?.subscriptionId)
    }

    class PushSubscription(val id: String?)
}
