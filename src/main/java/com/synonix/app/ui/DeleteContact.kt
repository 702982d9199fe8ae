/*
 * Sends a contacts/remove request. Only on success does it close the delete dialog and call
 * onDeleted; otherwise it puts the failure message in error.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteContact(
    busy: MutableState<Boolean>,
    token: String,
    contact: String,
    onDeleted: () -> Unit,
    deleteOpen: MutableState<Boolean>,
    error: MutableState<String>,
) {
    busy.value = true
    runCatching { liveApiRequest("contacts/remove", token, JSONObject().put("account", contact)) }
        .onSuccess {
            deleteOpen.value = false
            onDeleted()
        }
        .onFailure { error.value = it.message ?: "删除失败" }
    busy.value = false
}
