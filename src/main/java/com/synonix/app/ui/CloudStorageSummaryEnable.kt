/*
 * Turns on the cloud service for the current token and reloads its file list. On success it closes
 * the enable prompt and opens the view; on any failure it shows the error message instead.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.json.JSONObject

internal suspend fun cloudStorageSummaryEnable(
    enabling: MutableState<Boolean>,
    tokenState: State<String>,
    onOpen: () -> Unit,
    enablePrompt: MutableState<Boolean>,
    enableError: MutableState<String>,
) {
    enabling.value = true
    runCatching {
        liveApiRequest("cloud/service", tokenState.value, JSONObject().put("enabled", true))
        // The cached cloud/files page for this token is dropped before the fresh list is stored
        // under the same token.
        PageReadCache.invalidate(tokenState.value, "cloud/files")
        CloudMemory.lists[tokenState.value] = liveApiFreshRequest("cloud/files", tokenState.value)
    }.onSuccess {
        enablePrompt.value = false
        onOpen()
    }.onFailure { e ->
        enableError.value = e.message ?: "启用失败"
    }
    // The busy flag is cleared after both outcomes.
    enabling.value = false
}
