/*
 * Display data for one attachment, defaulting to downloadable with no bitmap and no error.
 */
package com.synonix.app.ui

import android.graphics.Bitmap

internal data class AttachmentDisplay(val name: String = "加密附件", val mime: String = "", val size: Long = 0, val bitmap: Bitmap? = null, val allowDownload: Boolean = true, val error: String = "")
