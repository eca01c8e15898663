/*
 * Immutable record of a notification's text, optional images and launch URL, plus its JSON data
 * and raw payload.
 */
package com.onesignal.notifications

import org.json.JSONObject

data class Notification(
    val notificationId: String,
    val title: String,
    val body: String,
    val additionalData: JSONObject,
    val launchURL: String?,
    val smallIcon: String?,
    val bigPicture: String?,
    val rawPayload: JSONObject,
)
