/*
 * Shows the signed-in user's inbox notices, filtered to all or unread and fetched twenty at a
 * time. NotificationInboxPage holds every piece of screen state in remembered MutableStates and
 * hands them to loadInboxPage and the row and action helpers, which write results back into them.
 * Loaded rows and the unread count are also kept in InboxMemory, keyed by token plus filter and by
 * token. The page shows the cached rows first and then reloads the first page. inboxUnreadLabel
 * reads the same unread count for the chat list and fetches it only while it is unknown.
 */
package com.synonix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The inbox (站内信): the signed-in user's notices, filtered to all or unread and paged. A tap
 * opens a notice and marks it read; from there it can be hidden, and its sender's name opens a
 * private chat. isDarkMode is kept for the callers; the colours come from the theme.
 */
@Composable
fun NotificationInboxPage(isDarkMode: Boolean = false, onBack: () -> Unit) {
    val context = LocalContext.current
    // Built once from the application context; only the chat and contact screens below use it.
    val repository = remember { PrefsRepository(context.applicationContext) }
    val token = inboxToken()
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf(emptyList<InboxMessage>()) }
    val loading = remember { mutableStateOf(false) }
    // Starts at 1 and advances only after a page loads, so a failed "load more" asks for the same
    // page again.
    val page = remember { mutableStateOf(1) }
    val filter = remember { mutableStateOf("all") }
    val more = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<InboxMessage?>(null) }
    val deleting = remember { mutableStateOf<InboxMessage?>(null) }
    val senderMenu = remember { mutableStateOf<InboxMessage?>(null) }
    val senderError = remember { mutableStateOf("") }
    val privatePeer = remember { mutableStateOf<InboxMessage?>(null) }
    val managing = remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    // Keyed on the token and the filter, so switching chips cancels a load that is still running
    // and starts one for the new filter.
    LaunchedEffect(token, filter.value) {
        if (token.isBlank()) return@LaunchedEffect
        // The last rows for this filter show at once while the first page reloads.
        InboxMemory.pages[token + ":" + filter.value]?.let { rows.value = it }
        refreshInbox(token, rows, loading, page, filter, more, error)
    }
    // While a private chat is open it replaces the whole page, and the return skips the list and
    // all three dialogs; the inbox state stays remembered for the way back.
    privatePeer.value?.let { peer ->
        // The chat's contact icon opens the contact page; its back returns to the chat.
        if (managing.value) ContactManageScreen(repository, peer.senderAccount) { managing.value = false }
        else EnhancedLiveChatDetail(repository, peer.senderAccount, peer.senderName.ifBlank { peer.senderAccount }, { privatePeer.value = null }) { managing.value = true }
        return
    }
    // Read from InboxMemory when the page is composed; it is 0 until a load has stored a count for
    // this token.
    val unread = InboxMemory.unread[token] ?: 0
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Column(Modifier.weight(1f)) {
                Text("站内信", style = MaterialTheme.typography.titleLarge)
                Text(if (unread > 0) "$unread 条未读" else "没有未读消息", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Enabled only when something is unread and no other action is running.
            TextButton(onClick = { scope.launch { markAllRead(busy, token, rows, loading, page, filter, more, error) } }, enabled = unread > 0 && !busy.value) { Text("全部已读") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first value of each pair goes into the request as the filter and into the cache
            // key.
            listOf("all" to "全部", "unread" to "未读").forEach { (value, label) ->
                FilterChip(selected = filter.value == value, onClick = { filter.value = value }, label = { Text(label) })
            }
        }
        if (error.value.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(error.value, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { scope.launch { refreshInbox(token, rows, loading, page, filter, more, error) } }) { Text("重试") }
        }
        // Shown only after loading ends, so an empty list during the first fetch does not flash
        // this text.
        if (!loading.value && rows.value.isEmpty()) Text("暂无站内信", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Rebuilt when the row list changes; the other states are passed as MutableState objects
        // and are read when a row is drawn, not when this is built.
        val rowContent = remember(rows.value, scope, token) { NotificationInboxItemContent(rows.value, scope, token, rows, busy, error, filter, selected, senderError, senderMenu) }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(rows.value.size) { index -> rowContent(this, index) }
            if (more.value) item {
                // reset = false appends the next page to the rows already shown.
                TextButton(onClick = { scope.launch { loadInboxPage(token, rows, loading, page, filter, more, error, false) } }, enabled = !loading.value) { Text("加载更多") }
            }
        }
    }
    // The delete button only sets deleting, which opens the confirm dialog over this one; the date
    // line keeps 19 characters, so yyyy-MM-ddTHH:mm:ss.SSS shows as yyyy-MM-dd HH:mm:ss.
    selected.value?.let { message ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text(message.title) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(message.content); Text(message.createdAt.replace('T', ' ').take(19), style = MaterialTheme.typography.labelSmall) } },
            confirmButton = { TextButton(onClick = { selected.value = null }) { Text("关闭") } },
            dismissButton = { TextButton(onClick = { deleting.value = message }, enabled = !busy.value) { Text("删除") } },
        )
    }
    deleting.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            text = { Text("删除这条站内信？") },
            confirmButton = { TextButton(onClick = { scope.launch { hideInboxMessage(busy, token, message, selected, deleting, rows, loading, page, filter, more, error) } }, enabled = !busy.value) { Text("确认删除") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
    // senderError is shown inside this dialog, so a failed attempt to open a chat leaves the menu
    // open with the message.
    senderMenu.value?.let { message ->
        AlertDialog(
            onDismissRequest = { senderMenu.value = null },
            title = { Text(message.senderName.ifBlank { message.senderAccount }) },
            text = { if (senderError.value.isNotBlank()) Text(senderError.value, color = MaterialTheme.colorScheme.error) },
            confirmButton = { TextButton(onClick = { scope.launch { openPrivateChat(busy, token, message, senderMenu, privatePeer, senderError) } }, enabled = !busy.value) { Text("发私信") } },
            dismissButton = { TextButton(onClick = { senderMenu.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Loads the inbox for the filter: reset reloads the first page from the server and replaces the
 * rows, otherwise the next page is appended. The unread count and the rows go to InboxMemory.
 */
internal suspend fun loadInboxPage(
    token: String,
    rows: MutableState<List<InboxMessage>>,
    loading: MutableState<Boolean>,
    page: MutableState<Int>,
    filter: MutableState<String>,
    more: MutableState<Boolean>,
    error: MutableState<String>,
    reset: Boolean,
) {
    // Cleared at the end on success and on failure alike, because runCatching catches the
    // request's exception.
    loading.value = true
    // With reset the request is for page 1; otherwise, after page 2 has loaded, it is for page 3.
    val next = if (reset) 1 else page.value + 1
    val route = "inbox?filter=${filter.value}&page=$next&pageSize=20"
    // The reset path uses liveApiFreshRequest and paging uses liveApiRequest.
    runCatching { if (reset) liveApiFreshRequest(route, token) else liveApiRequest(route, token) }
        .onSuccess { js ->
            val items = js.optJSONArray("messages") ?: JSONArray()
            // A reply without a messages array counts as an empty page.
            val loaded = (0 until items.length()).map { InboxMessage.from(items.getJSONObject(it)) }
            rows.value = if (reset) loaded else rows.value + loaded
            page.value = next
            // A missing hasMore reads as false, which hides the "load more" button.
            more.value = js.optBoolean("hasMore")
            error.value = ""
            // A missing unreadCount is stored as 0.
            InboxMemory.unread[token] = js.optInt("unreadCount")
            // Stores the full list after appending, under a key such as "<token>:unread", which
            // the effect above shows on the next visit.
            InboxMemory.pages[token + ":" + filter.value] = rows.value
        }
        .onFailure { error.value = it.message ?: "站内信加载失败" }
    loading.value = false
}

/** The chat list's line under 站内信: the unread count, loaded once when it is not known yet. */
@Composable
internal fun inboxUnreadLabel(): String {
    val token = inboxToken()
    LaunchedEffect(token) {
        // Fetches only while no count is known, so once the inbox page has stored one, this makes
        // no further request for the token.
        if (token.isNotBlank() && InboxMemory.unread[token] == null)
            // Uses the same first-page request as the inbox page; on failure the count stays
            // unknown.
            runCatching { liveApiRequest("inbox?filter=all&page=1&pageSize=20", token) }.onSuccess { InboxMemory.unread[token] = it.optInt("unreadCount") }
    }
    val unread = InboxMemory.unread[token]
    // Unknown gives the generic subtitle, 0 gives "no unread", and, for example, 3 gives "3 条未读".
    return if (unread == null) "系统通知与互动消息" else if (unread > 0) "$unread 条未读" else "没有未读消息"
}
