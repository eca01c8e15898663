/*
 * Pairs a clicked notification with the result that describes the click.
 */
package com.onesignal.notifications

data class NotificationClickEvent(
    val notification: Notification,
    val result: NotificationClickResult,
)
