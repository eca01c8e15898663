package com.onesignal.notifications

/** Called for each notification that arrives while an activity of the app is started. */
interface INotificationLifecycleListener {
    fun onWillDisplay(event: NotificationWillDisplayEvent)
}
