package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Only delegates to refresh, which updates the passed states in place.
 */
internal suspend fun friendRequestsInitialRefresh(
    token: State<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    rows: MutableState<List<FriendRequestRow>>,
) = refreshFriendRequests(token, loading, status, rows)
