package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun GroupChatsContentLambda46(
    onBack: () -> Unit,
    scope: CoroutineScope,
    nodeName: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    headCols: MutableState<Boolean>,
    wantLoad: MutableState<Boolean>,
    actionBusy: MutableState<Boolean?>,
    toast: MutableState<String?>,
    loading: MutableState<Boolean>,
    items: MutableState<List<GroupRow>>,
    showOnlySaved: Boolean,
    selectedIds: MutableState<Set<String>>
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { ComposableSingletonsGroupChatsKt.lambda81939658AppRelease() }
            Text(
                "群聊",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )

            // The reload button is enabled only when a node name is set and no reload is running.
            // A blank name disables it even when idle.
            val n = GroupChatsContentLambda1(nodeName).isNotBlank() &&
                !GroupChatsContentLambda34(busy)
            // Keyed on scope only. The captured state holders are read when clicked, so the lambda
            // still sees their current values.
            val onClick = remember(scope) {
                {
                    GroupChatsContentLambda46Click(scope, busy, err, nodeName, headCols, wantLoad, actionBusy, toast)
                }
            }
            IconButton(
                onClick = onClick,
                enabled = n
            ) {
                ComposableSingletonsGroupChatsKt.lambda1052360191AppRelease()
            }
        }
        // Either flag shows the bar, so a manual reload shows progress even after the first load
        // is done.
        if (GroupChatsContentLambda16(loading) || GroupChatsContentLambda34(busy)) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (GroupChatsContentLambda19(err).isNotBlank()) {
            Text(
                GroupChatsContentLambda19(err),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Not shown while loading, so an empty list does not briefly read as "no groups" before
        // the data arrives.
        if (!GroupChatsContentLambda16(loading) && GroupChatsContentLambda7(items).isEmpty()) {
            // weight(1f) lets the message take the rest of the column's height so it sits centred
            // in it.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (showOnlySaved) "暂无已保存的群聊" else "暂无群聊",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Read the list once so the count, the keys and the rows all come from the same list.
            val items2 = GroupChatsContentLambda7(items)
            items(
                count = items2.size,
                key = { items2[it].id },
            ) { index ->
                val row = items2[index]
                GroupChatsRowItem(row, selectedIds)
            }
        }
    }
}

// Starts the reload of the group list in the screen's coroutine scope.
private fun GroupChatsContentLambda46Click(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    nodeName: MutableState<String>,
    headCols: MutableState<Boolean>,
    wantLoad: MutableState<Boolean>,
    actionBusy: MutableState<Boolean?>,
    toast: MutableState<String?>
) {
    // Returns right away; the reload runs in the coroutine, so a failure or change happens there,
    // after the click.
    scope.launch {
        GroupChatsContent8Block(busy, err, nodeName, headCols, wantLoad, actionBusy, toast)
    }
}

private fun GroupChatsContentLambda47(
    showLeave: Boolean,
    onLeave: () -> Unit,
    busy: MutableState<Boolean>,
    showLeave2: MutableState<Boolean>
) {
    // Dismissing is ignored while busy, so the dialog stays open during a running action.
    if (GroupChatsContentLambda34(busy)) {
        return
    }
    GroupChatsContentLambda23(showLeave2, false)
    // The dialog is closed either way. onLeave runs only when showLeave is true.
    if (showLeave) {
        onLeave()
    }
}

@Composable
private fun GroupChatsContentLambda48(
    scope: CoroutineScope,
    showOnlySaved: Boolean,
    selectedIds: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    toast: MutableState<String?>,
    nodeName: MutableState<String>,
    wantLoad: MutableState<Boolean>,
    showCreate: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
    showDisband: MutableState<Boolean?>,
    showLeave: MutableState<Boolean?>,
    showMerge: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(scope, showOnlySaved) {
            {
                GroupChatsContentLambda48Click(
                    scope, busy, actionBusy, toast, selectedIds, nodeName, wantLoad, showCreate, showRename,
                    showOnlySaved, showDisband, showLeave, showMerge
                )
            }
        },
        enabled = GroupChatsContentLambda31(selectedIds).size >= 2 && !GroupChatsContentLambda34(busy),
    ) {
        ComposableSingletonsGroupChatsKt.lambda2136991490AppRelease()
    }
}

// Runs the action on the selected groups in the screen's coroutine scope.
private fun GroupChatsContentLambda48Click(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    toast: MutableState<String?>,
    selectedIds: MutableState<Set<String>>,
    nodeName: MutableState<String>,
    wantLoad: MutableState<Boolean>,
    showCreate: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
    showOnlySaved: Boolean,
    showDisband: MutableState<Boolean?>,
    showLeave: MutableState<Boolean?>,
    showMerge: MutableState<Boolean>
) {
    scope.launch {
        GroupChatsContent10Block(
            busy, actionBusy, toast, selectedIds, nodeName, wantLoad, showCreate, showRename,
            showOnlySaved, showDisband, showLeave, showMerge
        )
    }
}

@Composable
private fun GroupChatsContentLambda49(
    showLeave: Boolean,
    onLeave: () -> Unit,
    busy: MutableState<Boolean>,
    showLeave2: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(showLeave, onLeave) {
            {
                GroupChatsContentLambda49Click(showLeave, onLeave, showLeave2)
            }
        },
        enabled = !GroupChatsContentLambda34(busy),
    ) {
        ComposableSingletonsGroupChatsKt.lambda2001995264AppRelease()
    }
}
