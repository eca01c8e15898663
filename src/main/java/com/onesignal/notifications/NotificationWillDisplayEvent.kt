package com.onesignal.notifications

/**
 * A foreground arrival. The notification is posted unless a listener calls [preventDefault].
 */
class NotificationWillDisplayEvent(val notification: Notification) {
    @Volatile
    var isPrevented = false
        private set

    fun preventDefault() {
        isPrevented = true
    }
}
