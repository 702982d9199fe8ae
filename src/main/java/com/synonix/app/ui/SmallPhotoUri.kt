package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.synonix.app.data.ImageSizing

/** The picked image made small for sending, as a file URI; null when it cannot be read as an image. */
internal suspend fun smallPhotoUri(context: Context, uri: MutableState<String>): String? =
    ImageSizing.smallPhoto(context, Uri.parse(uri.value))?.let { Uri.fromFile(it).toString() }
