package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal suspend fun sendTemporaryChatRequest(
    token: State<String>,
    peer: MutableState<String>,
    addDialog: MutableState<Boolean>,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    account: State<String>,
    rows: MutableState<List<TemporaryConversation>>,
    creating: MutableState<Boolean>
) {
    // A request exception becomes a failure whose message, or a fallback, is shown as status.
    runCatching {
        liveApiRequest(
            "contacts",
            token.value,
            JSONObject()
                .put("account", peer.value)
                .put("temporary", true)
        )
    }.onSuccess {
        // The dialog closes only on success, so a failed request keeps the entered account.
        addDialog.value = false
        status.value = "临时聊天申请已发送"
        refreshTemporaryChats(token, loading, status, account, rows)
    }.onFailure { status.value = it.message ?: "申请发送失败" }
    // Cleared whether the request succeeded or failed.
    creating.value = false
}
