/*
 * Holds a click's action ID and URL, each null unless supplied.
 */
package com.onesignal.notifications

data class NotificationClickResult(
    val actionId: String? = null,
    val url: String? = null,
)
