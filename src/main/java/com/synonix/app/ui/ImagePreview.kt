package com.synonix.app.ui

import android.graphics.Bitmap
import java.io.File

/** A decoded attachment picture with the local file it came from; encrypted when that file is a SecureFile. */
data class ImagePreview(val bitmap: Bitmap, val file: File, val encrypted: Boolean)
