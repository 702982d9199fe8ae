package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Uses whatever URI the state holds at the moment of the call.
 */
private suspend fun compressPickedImage(context: Context, uri: MutableState<String?>): String = compressChatImage(context, readUri(uri))
