package com.onesignal.internal

import android.app.Activity
import android.os.Bundle

/**
 * The tap target of a posted notification. From Android 12 a receiver started by a notification
 * may not start an Activity, while an Activity may, so the tap is handled here and this closes.
 */
class NotificationOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationClickReceiver().onReceive(this, intent)
        finish()
    }
}
