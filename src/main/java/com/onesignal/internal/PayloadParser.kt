package com.onesignal.internal

import com.onesignal.notifications.Notification
import org.json.JSONObject

/**
 * Reads one payload of the push server. Bytes that are not a JSON object or have no "id" throw.
 */
internal object PayloadParser {
    fun parse(bytes: ByteArray): Notification {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        fun optional(key: String) = if (json.isNull(key)) null else json.getString(key)
        return Notification(
            notificationId = json.getString("id"),
            title = json.optString("title"),
            body = json.optString("body"),
            additionalData = json.optJSONObject("data") ?: JSONObject(),
            launchURL = optional("url"),
            smallIcon = optional("small_icon"),
            bigPicture = optional("big_picture"),
            rawPayload = json,
        )
    }
}
