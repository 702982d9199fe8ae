package com.synonix.app.ui

import androidx.compose.runtime.Composable
import com.synonix.app.data.PrefsRepository

@Composable
fun FriendRequestsProxy(repo: Any, onBack: () -> Unit, onOpenChat: (String, String) -> Unit) {
    // Throws ClassCastException when repo is not a PrefsRepository.
    FriendRequestsScreen(repo as PrefsRepository, onBack, onOpenChat)
}
