package com.synonix.app.ui

import org.json.JSONObject

/** One inbox (站内信) notice; readAt is blank while it is unread, senderAccount blank for system notices. */
internal data class InboxMessage(
    val id: String,
    val type: String,
    val title: String,
    val content: String,
    val senderAccount: String,
    val senderName: String,
    val createdAt: String,
    val readAt: String,
) {
    companion object {
        fun from(js: JSONObject) = InboxMessage(
            js.getString("id"), js.optString("type"), js.optString("title"), js.optString("content"),
            js.optString("senderAccount"), js.optString("senderName"), js.optString("createdAt"), js.optString("readAt"),
        )
    }
}
