package com.onesignal.internal

import android.content.Context
import android.content.SharedPreferences
import com.onesignal.OneSignal
import com.onesignal.notifications.Notification
import com.onesignal.notifications.NotificationClickEvent
import com.onesignal.notifications.NotificationClickResult
import com.onesignal.notifications.NotificationWillDisplayEvent
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Keeps this device registered with the app's push server and its notification stream open on a
 * thread of its own, reconnecting after a short pause when the stream drops. Each arrival is
 * offered to the foreground listeners while an activity is started and then posted by
 * [NotificationRenderer]; each tap goes to the click listeners.
 */
internal class PushEngine private constructor(
    private val context: Context,
    private val serverUrl: String,
    private val appId: String,
) {
    private val prefs = prefs(context)
    private val subscriptions = serverUrl.trimEnd('/') + "/apps/" + appId + "/subscriptions"

    @Volatile
    private var running = true

    @Volatile
    private var stream: HttpURLConnection? = null

    val subscriptionId: String? get() = prefs.getString(KEY_SUBSCRIPTION, null)

    private fun run() {
        while (running) {
            try {
                val connection = open("GET", "$subscriptions/${registeredId()}/stream")
                stream = connection
                if (!running) return
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // The server does not know this id (any more): register anew.
                    prefs.edit().remove(KEY_SUBSCRIPTION).commit()
                } else {
                    connection.inputStream.bufferedReader().forEachLine(::deliver)
                }
            } catch (_: Exception) {
            }
            if (running) Thread.sleep(RECONNECT_PAUSE_MS)
        }
    }

    /** The kept subscription id, or a new one from the server. */
    @Synchronized
    private fun registeredId(): String = subscriptionId ?: JSONObject(send("POST", subscriptions, JSONObject()))
        .getString("id")
        .also { prefs.edit().putString(KEY_SUBSCRIPTION, it).commit() }

    /** Makes the server target this device by [externalId], or by none when it is null. */
    fun setExternalId(externalId: String?) {
        send("PUT", "$subscriptions/${registeredId()}", JSONObject().put("external_id", externalId ?: JSONObject.NULL))
    }

    private fun deliver(line: String) {
        // Blank keep-alive lines and payloads without an id are skipped.
        val notification = runCatching { PayloadParser.parse(line.toByteArray()) }.getOrNull() ?: return
        if (appState?.isForeground() == true) {
            val event = NotificationWillDisplayEvent(notification)
            OneSignal.Notifications.lifecycleListeners.forEach { it.onWillDisplay(event) }
            if (event.isPrevented) return
        }
        NotificationRenderer.show(context, notification)
    }

    fun dispatchClick(notification: Notification) {
        val event = NotificationClickEvent(notification, NotificationClickResult(url = notification.launchURL))
        OneSignal.Notifications.clickListeners.forEach { it.onClick(event) }
    }

    fun stop() {
        running = false
        stream?.disconnect()
        synchronized(Companion) { if (instance === this) instance = null }
    }

    private fun open(method: String, url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = TIMEOUT_MS
    }

    /** Sends [body] and returns the answer; any answer but 200 throws. */
    private fun send(method: String, url: String, body: JSONObject): String {
        val connection = open(method, url)
        connection.readTimeout = TIMEOUT_MS
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("push server answered ${connection.responseCode} to $method $url")
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        private const val KEY_SUBSCRIPTION = "subscription_id"
        private const val KEY_SERVER = "server_url"
        private const val KEY_APP = "app_id"
        private const val TIMEOUT_MS = 15_000
        private const val RECONNECT_PAUSE_MS = 2_000L

        /** Set by [PushApplication] before any activity starts. */
        @Volatile
        var appState: AppStateTracker? = null

        @Volatile
        private var instance: PushEngine? = null

        fun instanceOrNull(): PushEngine? = instance

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("rennero_push", Context.MODE_PRIVATE)

        /** Starts the engine; one running with the same server and app id stays. */
        @Synchronized
        fun start(context: Context, serverUrl: String, appId: String) {
            val running = instance
            if (running != null && running.serverUrl == serverUrl && running.appId == appId) return
            running?.stop()
            prefs(context).edit().putString(KEY_SERVER, serverUrl).putString(KEY_APP, appId).apply()
            val engine = PushEngine(context.applicationContext, serverUrl, appId)
            instance = engine
            thread(name = "rennero-push", isDaemon = true) { engine.run() }
        }

        /** Starts the engine from the server and app id kept by the last [start], if any. */
        fun startFromKept(context: Context) {
            val prefs = prefs(context)
            val serverUrl = prefs.getString(KEY_SERVER, null) ?: return
            start(context, serverUrl, prefs.getString(KEY_APP, null) ?: return)
        }
    }
}
