package com.onesignal.internal

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the [PushEngine] connected while no screen shows. When Android
 * recreates it, it starts the engine again from the kept server URL and app id.
 */
class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationRenderer.ensureChannel(getSystemService(NotificationManager::class.java))
        val notification = NotificationCompat.Builder(this, NotificationRenderer.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (!PushEngine.prefs(this).getBoolean(KEY_ENABLED, false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        PushEngine.startFromKept(this)
        return START_STICKY
    }

    companion object {
        private const val KEY_ENABLED = "background_delivery"

        /** Keeps the choice and starts or stops the service. */
        fun setEnabled(context: Context, enabled: Boolean) {
            PushEngine.prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
            val intent = Intent(context, PushService::class.java)
            if (enabled) ContextCompat.startForegroundService(context, intent) else context.stopService(intent)
        }
    }
}
