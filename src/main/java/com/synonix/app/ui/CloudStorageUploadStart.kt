/*
 * Starts a background upload of a picked file. It clears the previous error, keeps read access to
 * the URI, queues the upload with the stored token and account, and opens the upload manager; any
 * exception becomes the shown error.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.synonix.app.VoiceCalls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun cloudStorageUploadStart(
    errorState: MutableState<String>,
    context: Context,
    uri: Uri,
    accountState: State<String>,
    uploadManagerState: MutableState<Boolean>,
) {
    errorState.value = ""
    try {
        val token = VoiceCalls.token(context)
        // Persisting the read grant keeps the file readable after the picker's temporary access
        // ends. It throws if the URI offers no persistable grant, and then startUpload is never
        // reached.
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        CloudDownloads.startUpload(context, uri, token, accountState.value)
        uploadManagerState.value = true
    } catch (e: Throwable) {
        errorState.value = e.message ?: "无法启动上传"
    }
}
