/*
 * Launches, in the caller's scope, a download of the JSON file entry's "id" to the given Uri.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal val OfficialSupportDownloadAction = fun(
    ctx: Context,
    uri: Uri,
    token: String,
    scope: CoroutineScope,
    error: MutableState<String?>,
    file: JSONObject,
) {
    scope.launch {
        // Failures land in the error state: their message, or a fixed fallback text.
        runCatching { downloadSupportFile(ctx, uri, token, file.getString("id")) }
            .onFailure { err -> error.value = err.message ?: "下载失败" }
    }
}
