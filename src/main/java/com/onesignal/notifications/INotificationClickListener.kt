package com.onesignal.notifications

/** Called for each tap on a notification that the push client posted. */
interface INotificationClickListener {
    fun onClick(event: NotificationClickEvent)
}
