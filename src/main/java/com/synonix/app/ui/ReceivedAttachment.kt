package com.synonix.app.ui

import java.io.File

/**
 * The browsable and canDownload flags are independent of each other.
 */
private data class ReceivedAttachment(
    val file: File,
    val name: String,
    val mime: String,
    val size: Long,
    val browsable: Boolean,
    val canDownload: Boolean
)
