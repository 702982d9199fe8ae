/*
 * Deletes one cloud file on the server and then updates the shared screen state. `delete` sets
 * `busy` and sends the file id to `cloud/delete`. On success it closes the confirmation, drops
 * cached pages for the token, reloads storage figures without the cache and posts a status. On
 * failure it shows the error and also closes the confirmation.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class DeleteCloudFileAction(
    private val busy: MutableState<Boolean>,
    private val file: CloudFile,
    private val token: State<String>,
    private val deleting: MutableState<CloudFile?>,
    private val available: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val serviceEnabled: MutableState<Boolean?>,
    private val readOnly: MutableState<Boolean>,
    private val files: MutableState<List<CloudFile>>,
    private val quota: MutableState<Long>,
    private val used: MutableState<Long>,
    private val cloudBytes: MutableState<Long>,
    private val attachmentBytes: MutableState<Long>,
    private val traffic: MutableState<JSONObject>,
    private val error: MutableState<String>,
    private val status: MutableState<String>
) {
    suspend fun delete() {
        busy.value = true
        runCatching {
            liveApiRequest(
                "cloud/delete",
                token.value,
                JSONObject().put("id", file.id)
            )
        }.onSuccess {
            deleting.value = null
            // The cache is invalidated before the refresh so later cached reads cannot return the
            // listing that still holds the deleted file.
            PageReadCache.invalidate(token.value)
            refreshCloudStorage(
                token,
                available,
                loading,
                serviceEnabled,
                readOnly,
                files,
                quota,
                used,
                cloudBytes,
                attachmentBytes,
                traffic,
                error,
                bypassCache = true
            )
            status.value = "文件已删除"
        }.onFailure {
            // If the exception has no message, a fixed fallback text is shown instead.
            error.value = it.message ?: "删除失败"
            deleting.value = null
        }
        // This runs after either branch completes, so the row delete buttons are enabled again.
        busy.value = false
    }
}
