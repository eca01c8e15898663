package com.onesignal.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.onesignal.notifications.Notification
import org.json.JSONObject

/**
 * Invoked when a notification posted by [NotificationRenderer] is tapped.
 * Persists the tap in [LAUNCH_PREFS] so JS can pick it up later, forwards it
 * to [PushEngine] if it is running, and then opens the launch URL or the
 * app itself.
 */
class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or unparsable payload drops the tap entirely, and nothing is stored or opened.
        val payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: return
        val notification: Notification = runCatching { PayloadParser.parse(payload.toByteArray()) }.getOrNull()
            ?: return

        // "at" feeds the two-minute freshness check in takeLaunchClick. The entry is written
        // before dispatch, so a click listener that clears it, as the plugin's does, finds it
        // already present and removes it.
        context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_CLICK, JSONObject()
                .put("notificationId", notification.notificationId)
                .put("title", notification.title)
                .put("body", notification.body)
                .put("data", notification.additionalData)
                .put("at", System.currentTimeMillis())
                .toString())
            .apply()

        PushEngine.instanceOrNull()?.dispatchClick(notification)

        val deepLink = notification.launchURL
        val launchIntent = if (deepLink != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        }
        // NEW_TASK opens it in its own task, not in the tap's NotificationOpenActivity. When no launch
        // intent resolves, nothing is opened.
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent?.let { context.startActivity(it) }
    }

    companion object {
        const val EXTRA_PAYLOAD = "rennero_push_payload"
        const val KEY_LAST_CLICK = "last_click"
        const val LAUNCH_PREFS = "rennero_push_launch"
    }
}
