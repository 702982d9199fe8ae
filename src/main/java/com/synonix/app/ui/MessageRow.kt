package com.synonix.app.ui

import org.json.JSONObject

/**
 * Attachment fields have defaults, so text-only rows can leave them out.
 */
data class MessageRow(
    val id: String,
    val text: String,
    val mine: Boolean,
    val sender: String,
    val time: String,
    val createdAt: String,
    val attachmentId: String = "",
    val attachmentStorage: String = "",
    val attachmentVersion: Int = 1,
    val allowDownload: Boolean = true,
)

/** This server message as a chat row for the account me. */
internal fun JSONObject.messageRow(me: String): MessageRow = messageRow(this, me)
