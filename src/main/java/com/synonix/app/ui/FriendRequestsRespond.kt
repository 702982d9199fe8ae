package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal suspend fun respondToFriendRequest(
    row: FriendRequestRow,
    busyId: MutableState<String>,
    choice: String,
    token: State<String>,
    onOpenChat: (String, String) -> Unit,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    rows: MutableState<List<FriendRequestRow>>,
) {
    // Any non-blank busy id disables the response buttons on every row until it is cleared.
    busyId.value = row.id
    runCatching {
        liveApiRequest(
            "friend-requests/respond",
            token.value,
            JSONObject().put("id", row.id).put("decision", choice),
        )
        // The chat is created only after the decision call succeeds. If it fails, the error status
        // is shown.
        if (choice == "temporary") {
            liveApiRequest(
                "conversations",
                token.value,
                JSONObject().put("account", row.account).put("type", "private"),
            )
        }
    }
        .onSuccess {
            // The chat opens only after the list has been reloaded.
            refreshFriendRequests(token, loading, status, rows)
            if (choice == "temporary") onOpenChat(row.account, row.title)
        }
        .onFailure { error -> status.value = error.message ?: "处理失败" }
    // Runs after both success and failure, so the buttons become enabled again.
    busyId.value = ""
}
