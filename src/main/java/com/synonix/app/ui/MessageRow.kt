package com.synonix.app.ui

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
