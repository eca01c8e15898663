/*
 * Turns a parsed Notification into a posted system notification. It resolves a channel and a small
 * icon, builds a big-text notification, optionally swaps in a downloaded big picture, tags it with
 * the tap path and posts it. A tap opens NotificationOpenActivity with the raw payload as an
 * extra, which NotificationClickReceiver parses again. The default channel is created on demand
 * before any channel is chosen, so the fallback exists on API 26 and later.
 */
package com.onesignal.internal

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import com.onesignal.notifications.Notification
import java.net.URL

/**
 * Builds and posts the OS-level notification for a [Notification]. Taps are
 * routed through [NotificationOpenActivity] to [NotificationClickReceiver].
 */
internal object NotificationRenderer {
    const val CHANNEL_ID = "rennero_push_default"

    fun show(context: Context, notification: Notification) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channelId = resolveChannel(manager, notification)
        val clickIntent = Intent(context, NotificationOpenActivity::class.java).apply {
            putExtra(NotificationClickReceiver.EXTRA_PAYLOAD, notification.rawPayload.toString())
        }
        // Both the request code and the notification id come from notificationId.hashCode(), so a
        // repeat of the same id replaces the posted notification. FLAG_UPDATE_CURRENT then puts
        // the new payload extra into the existing PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notification.notificationId.hashCode(),
            clickIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val icon = resolveIcon(context, notification.smallIcon)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            android.app.Notification.Builder(context)
        }
        builder
            .setSmallIcon(icon)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(android.app.Notification.BigTextStyle().bigText(notification.body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The image is fetched synchronously on the calling thread. Any failure, or a stream that
        // does not decode, leaves the big-text style in place.
        notification.bigPicture?.let { url ->
            val bitmap = runCatching {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            if (bitmap != null) {
                builder.setStyle(
                    android.app.Notification.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?),
                )
            }
        }

        // Carry the `path` from additional data as an extra so delivered
        // notifications can be cleared per path.
        val tapPath = notification.additionalData.optString("path").takeIf { it.isNotEmpty() }
        // Notifications without a path carry no extra, so clearDelivered removes them only when it
        // is called without a path.
        if (tapPath != null) {
            builder.addExtras(Bundle().apply { putString("rennero_path", tapPath) })
        }

        // Posted without a tag, so the id alone identifies it for later cancel calls.
        manager.notify(notification.notificationId.hashCode(), builder.build())
    }

    /**
     * Uses the requested channel only if it exists; otherwise falls back to
     * the default channel.
     */
    private fun resolveChannel(manager: NotificationManager, notification: Notification): String {
        ensureChannel(manager)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CHANNEL_ID
        // The top-level payload field wins over additionalData. Example: an empty top-level value
        // with additionalData android_channel_id "alerts" requests alerts, which is used only if
        // that channel exists; otherwise the default is used.
        val requested = notification.rawPayload.optString("android_channel_id").trim()
            .ifEmpty { notification.additionalData.optString("android_channel_id").trim() }
        if (requested.isEmpty()) return CHANNEL_ID
        return if (manager.getNotificationChannel(requested) != null) requested else CHANNEL_ID
    }

    private fun resolveIcon(context: Context, requestedName: String?): Int {
        fun resourceIfExists(name: String): Int? {
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            return if (id != 0) id else null
        }

        // Tries the requested drawable name, then a bundled ic_stat_default, then the app's own
        // icon, and finally a system info icon. getIdentifier returns 0 for a missing name, which
        // resourceIfExists turns into null.
        if (!requestedName.isNullOrBlank()) {
            resourceIfExists(requestedName)?.let { return it }
        }
        val bundledDefault = resourceIfExists("ic_stat_default")
        if (bundledDefault != null) return bundledDefault
        val appIcon = context.applicationInfo.icon.takeIf { it != 0 }
        return appIcon ?: android.R.drawable.ic_dialog_info
    }

    fun ensureChannel(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(manager)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(manager: NotificationManager) {
        // Returns early when the channel exists, so repeated calls leave an existing channel
        // untouched.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "اعلان\u200cهای عمومی",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        manager.createNotificationChannel(channel)
    }
}
