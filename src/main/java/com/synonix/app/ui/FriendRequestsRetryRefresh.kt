package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Same call as the initial refresh, with the same four states.
 */
internal suspend fun friendRequestsRetryRefresh(
    token: State<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    rows: MutableState<List<FriendRequestRow>>,
) = refreshFriendRequests(token, loading, status, rows)
