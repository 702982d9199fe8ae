/*
 * Shows the message rows in a reversed list, so index 0 (the newest) sits at the bottom. One meta
 * state is shared by every row and passed with the whole list to GroupChatDetailItem. A long press
 * on a row hands that row to onReply.
 */
package com.synonix.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The group's messages, newest first and drawn from the bottom up. A long press hands the message
 * to onReply; a new message or a change to the draft scrolls back to the newest.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.ChatMessagesList(
    rows: List<JSONObject>,
    account: String,
    readReceiptsEnabled: Boolean,
    token: String,
    draftLength: Int,
    onReply: (JSONObject) -> Unit,
) {
    // Rebuilt only when readReceiptsEnabled changes, so every row shares one state holding
    // {"readReceipts": flag}.
    val meta = remember(readReceiptsEnabled) { mutableStateOf<JSONObject?>(JSONObject().put("readReceipts", readReceiptsEnabled)) }
    val state = rememberLazyListState()
    // Keyed on the newest row's id and on draftLength, so a new newest message or any edit to the
    // draft jumps back to index 0. With no rows the key is null and the scroll still runs once.
    LaunchedEffect(rows.firstOrNull()?.optString("id"), draftLength) { state.scrollToItem(0) }
    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = state, reverseLayout = true, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Ids must be present and distinct; LazyColumn rejects duplicate keys, and a missing id
        // yields "" for each such row.
        items(rows.size, key = { rows[it].optString("id") }) { index ->
            Box(Modifier.combinedClickable(onClick = {}, onLongClick = { onReply(rows[index]) })) {
                // The item gets the whole list and its index rather than one row.
                GroupChatDetailItem(rows, account, token, meta)(this@items, index)
            }
        }
    }
}
