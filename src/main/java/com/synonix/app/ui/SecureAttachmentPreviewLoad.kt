package com.synonix.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Passes every argument through unchanged and always fixes the last flag to true; callers cannot
 * choose it.
 */
internal suspend fun loadSecureAttachmentPreview(
    context: Context,
    account: String,
    token: String,
    id: String,
    timed: Boolean,
    key: String,
    seenPrefs: SharedPreferences,
    onOpen: () -> Unit,
    loading: MutableState<Boolean>,
    consumed: MutableState<Boolean>,
    error: MutableState<String>,
    mime: MutableState<String>,
    preview: MutableState<ImagePreview?>,
    viewer: MutableState<Boolean>
) = secureAttachmentPreviewLoad(
    context, account, token, id, timed, key, seenPrefs, onOpen, loading, consumed,
    error, mime, preview, viewer, true
)
