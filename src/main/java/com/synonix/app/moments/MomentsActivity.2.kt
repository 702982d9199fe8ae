package com.synonix.app.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.momentsTopBarActions(
    activeUserId: String,
    scope: CoroutineScope,
    requestedMomentId: String,
    selectedMomentId: MutableState<String?>,
    requestedTab: MutableState<String>,
    onOpenMessages: MutableState<Boolean>,
    momentTab: MutableState<String>,
    previousTab: MutableState<String>,
    moments: MutableState<List<MomentItem>>,
    currentUser: MutableState<TokenPrincipal?>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    // Tab buttons appear only on the plain feed: no user filter, no open moment and no tab already
    // requested. Once a tab is picked, requestedTab is non-blank, so the next recomposition swaps
    // the buttons for a single refresh icon.
    if (activeUserId.isBlank() && selectedMomentId.value == null && requestedTab.value.isBlank()) {
        listOf("liked" to "我的赞", "commented" to "评论", "inbox" to "站内信").forEach { (tab, label) ->
            FilledTonalButton(
                onClick = {
                    if (tab == "inbox") {
                        // Inbox leaves momentTab and the list untouched and only raises the flag.
                        onOpenMessages.value = true
                    } else {
                        // Remember the tab to return to, then switch and reload.
                        previousTab.value = momentTab.value
                        // Setting requestedTab is what hides these buttons; momentTab alone would
                        // leave them visible.
                        requestedTab.value = tab
                        momentTab.value = tab
                        // Clearing the list first keeps items from the previous tab off screen
                        // while loadTab runs.
                        moments.value = emptyList()
                        scope.launch { loadTab(currentUser, activeUserId, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) }
                    }
                },
                contentPadding = PaddingValues(horizontal = 6.dp),
                modifier = Modifier.padding(end = 3.dp).height(32.dp),
            ) { Text(label, style = MaterialTheme.typography.labelSmall) }
        }
    } else {
        IconButton(onClick = { scope.launch { refreshFeed(currentUser, activeUserId, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) } }) {
            Icon(Icons.Rounded.Refresh, contentDescription = null)
        }
    }
}

@Composable
private fun momentsScreenContent(
    activeUserId: String,
    scope: CoroutineScope,
    requestedMomentId: String,
    currentUser: MutableState<TokenPrincipal?>,
    users: MutableState<List<ChatUser>>,
    loading: MutableState<Boolean>,
    moments: MutableState<List<MomentItem>>,
    errorText: MutableState<String>,
    selectedMomentId: MutableState<String?>,
    momentTab: MutableState<String>,
    commentInput: SnapshotStateMap<String, String>,
    replyTargets: SnapshotStateMap<String, String?>,
    commentEmojiMoment: MutableState<String?>,
    commentSending: MutableState<String?>,
    commentOk: MutableState<String?>,
    padding: PaddingValues,
) {
    // The checks run in order. Loading wins, and an error replaces the list only when nothing is
    // loaded; stale items stay visible beside an error.
    if (loading.value) {
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (errorText.value.isNotBlank() && moments.value.isEmpty()) {
        EmptyMoments(
            message = errorText.value,
            onRefresh = { scope.launch { refreshFeed(currentUser, activeUserId, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) } },
        )
    } else if (moments.value.isEmpty()) {
        // Order matters: a requested, opened moment outranks a user filter, which outranks the
        // tab.
        val message = when {
            requestedMomentId.isNotBlank() && selectedMomentId.value != null -> "动态已删除或您无权查看"
            activeUserId.isNotBlank() -> "暂无可查看的个人动态"
            momentTab.value == "commented" -> "暂无参与评论的动态"
            momentTab.value == "mine" -> "暂无发布的动态"
            momentTab.value == "inbox" -> "暂无站内信"
            momentTab.value == "liked" -> "暂无赞过的动态"
            else -> "暂无动态"
        }
        EmptyMoments(
            message = message,
            onRefresh = { scope.launch { refreshFeed(currentUser, activeUserId, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) } },
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // In detail mode only the card whose id matches selectedMomentId is shown. If that id
            // is not in the loaded list, the column holds just the trailing spacer, because the
            // empty-list branches above only check moments.
            val shown = if (selectedMomentId.value == null) moments.value else moments.value.filter { it.id == selectedMomentId.value }
            // Keys must be unique within the column, so duplicate ids in moments make LazyColumn
            // throw.
            items(shown, key = { it.id }) { item ->
                MomentCard(
                    currentUserId = activeUserId,
                    moment = item,
                    users = users.value,
                    commentInput = commentInput,
                    replyTargets = replyTargets,
                    commentEmojiMoment = commentEmojiMoment,
                    commentSending = commentSending,
                    commentOk = commentOk,
                    isDetail = selectedMomentId.value != null,
                    onOpen = { selectedMomentId.value = item.id },
                    onRefresh = { scope.launch { refreshFeed(currentUser, activeUserId, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) } },
                )
            }
            // This adds 720dp of scrollable space after the last card, so it can scroll well above
            // the bottom edge.
            item { Spacer(Modifier.height(720.dp)) }
        }
    }
}
