/*
 * Fetches this account's friend requests with the current token and turns each into a
 * FriendRequestRow. On success it replaces rows and clears status; on failure it puts the message
 * in status and keeps the old rows.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import org.json.JSONArray

/** Reloads the pending friend requests sent to and by this account. */
internal suspend fun refreshFriendRequests(
    token: State<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    rows: MutableState<List<FriendRequestRow>>,
) {
    loading.value = true
    runCatching {
        // A reply without "requests" gives an empty list, not a failure.
        val array = liveApiRequest("friend-requests", token.value).optJSONArray("requests") ?: JSONArray()
        (0 until array.length()).map(array::getJSONObject).map {
            // A missing "id" or "account" throws, which fails the whole load. The other fields
            // fall back to empty or false.
            FriendRequestRow(it.getString("id"), it.getString("account"), it.optString("nickname"), it.optBoolean("incoming"), it.optString("kind"), it.optString("status"))
        }
    }
        .onSuccess { rows.value = it; status.value = "" }
        .onFailure { if (it is CancellationException) throw it; status.value = it.message ?: "好友申请加载失败" }
    loading.value = false
}
