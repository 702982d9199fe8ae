/*
 * Shows the contacts tab from ClientState.contacts without the signed-in account, filtered by the
 * 特别关心 chip and the search text, sorted by title and grouped under group headers. A LaunchedEffect
 * refreshes ClientState when the token changes or after the friend-requests page closes, gated by
 * ContactRefreshGate. Tapping a contact stores its account in selected, which opens a dialog to
 * start a private chat or manage the contact. The add-contact dialog sends a request and reports
 * the outcome through the notice dialog, and while the friend-requests page is open it replaces
 * the whole screen.
 */
package com.synonix.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.NearbyFriendsActivity
import com.synonix.app.data.ClientState
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The contacts tab: the contacts grouped by their contact group, a search field, the 所有人 and
 * 特别关心 views, adding a contact, friend requests and the nearby-friends entry. Tapping a
 * contact offers to start a private chat or to manage the contact.
 */
@Composable
fun LiveContactsScreen(repository: PrefsRepository, onOpenChat: (String, String) -> Unit, onManageContact: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = repository.token.collectAsState("")
    val account = repository.account.collectAsState("")
    // The server's accounts answer carries the signed-in account's own row too; the tab lists the others.
    val contacts = ClientState.contacts.collectAsState().value.filter { !it.account.equals(account.value, ignoreCase = true) }
    val query = remember { mutableStateOf("") }
    val starredOnly = remember { mutableStateOf(false) }
    // Holds the tapped contact's account; the dialog below finds the contact by exact match, and
    // null closes it.
    val selected = remember { mutableStateOf<Any?>(null) }
    val addOpen = remember { mutableStateOf(false) }
    val addText = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val requestsOpen = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val encrypted = remember { mutableStateOf(false) }
    // Bumped when the friend-requests page closes; any non-zero value bypasses the refresh gate.
    val reloads = remember { mutableIntStateOf(0) }
    // Refreshes at most once a minute per session, and at once after the friend requests close.
    LaunchedEffect(token.value, reloads.intValue) {
        // Skips with no token, and on the first run unless ContactRefreshGate says a refresh is
        // due.
        if (token.value.isBlank() || (reloads.intValue == 0 && !ContactRefreshGate.due(token.value))) return@LaunchedEffect
        // A failure shows its message or a fallback; cancellation is rethrown so leaving the
        // screen is not reported as an error.
        runCatching { ClientState.refresh(token.value) }.onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "联系人加载失败" }
        // Marked even after a failed refresh, so the gate also counts failed attempts.
        ContactRefreshGate.mark(token.value)
    }
    // The requests page replaces this screen, dialogs included; closing it triggers a refresh
    // through reloads.
    if (requestsOpen.value) {
        FriendRequestsProxy(repository, { requestsOpen.value = false; reloads.intValue++ }, onOpenChat)
        return
    }
    // Starred filter first, then the trimmed search text matched case-insensitively against title,
    // nickname, account and group, e.g. " li " matches the title "Lily"; titles sort in plain
    // String order.
    val views = contacts.map { ContactView(it, it.account, it.title, it.nickname, it.online == true, it.starred, it.restricted, it.remark, it.group, it.avatarVersion) }
        .filter { !starredOnly.value || it.starred }
        .filter { query.value.isBlank() || listOf(it.title, it.nickname, it.account, it.group).any { text -> text.contains(query.value.trim(), ignoreCase = true) } }
        .sortedBy { it.title }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("联系人", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = { requestsOpen.value = true }) { Text("好友申请") }
                FilledTonalButton(
                    onClick = { context.startActivity(Intent(context, NearbyFriendsActivity::class.java)) },
                    content = ContactsLambdas.nearbyLabel,
                )
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ContactsLambdas.searchContactsHint,
                leadingIcon = ContactsLambdas.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !starredOnly.value, onClick = { starredOnly.value = false }, label = ContactsLambdas.allPeopleLabel)
                FilterChip(selected = starredOnly.value, onClick = { starredOnly.value = true }, label = ContactsLambdas.specialCareLabel)
                AssistChip(onClick = { addText.value = ""; addOpen.value = true }, label = ContactsLambdas.addContactLabel, leadingIcon = ContactsLambdas.addIcon)
            }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Tells having no contacts at all apart from having none that match.
            if (views.isEmpty()) {
                Text(if (contacts.isEmpty()) "暂无联系人，点“添加联系人”发送好友申请" else "未找到匹配联系人", Modifier.padding(top = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Contacts with a blank group come first, without a header.
                views.groupBy { it.group }.toSortedMap().forEach { (group, rows) ->
                    if (group.isNotBlank()) {
                        // Keys are prefixed so a group's spacer and header get distinct keys.
                        item(key = "group-$group", content = ContactsLambdas.itemSpacer)
                        item(key = "header-$group") { Text(group, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
                    }
                    val content = ContactItemContent(rows, account, token, selected)
                    // Each contact row is keyed by its account.
                    items(rows.size, key = { rows[it].account }) { index -> content(this, index) }
                }
            }
        }
    }
    // Looked up in the full contact list rather than the filtered views, so the dialog stays while
    // the search or chips change.
    val chosen = contacts.firstOrNull { it.account == selected.value }
    if (chosen != null) {
        // Cannot be dismissed while a chat is being created.
        AlertDialog(
            onDismissRequest = { if (!busy.value) selected.value = null },
            title = { Text(chosen.title) },
            text = { if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error) else Text(contactStatusText(chosen.restricted, chosen.online == true)) },
            confirmButton = {
                TextButton(
                    onClick = CreatePrivateChatAction(scope, busy, error, token.value, ChatRecipient(chosen.account, chosen.title, chosen.online == true, chosen.restricted, chosen.avatarVersion, chosen.group), encrypted) { peer, name, _, _ ->
                        selected.value = null
                        // Called after the selection is cleared, with the peer and name passed
                        // back by CreatePrivateChatAction.
                        onOpenChat(peer, name)
                    },
                    enabled = !busy.value,
                ) { Text("发消息") }
            },
            dismissButton = {
                TextButton(onClick = { selected.value = null; onManageContact(chosen.account) }, enabled = !busy.value) { Text("管理联系人") }
            },
        )
    }
    if (addOpen.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) addOpen.value = false },
            title = ContactsLambdas.addContactLabel,
            text = { OutlinedTextField(addText.value, { addText.value = it }, placeholder = ContactsLambdas.nicknameHint, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // busy disables both buttons and blocks dismissal while the request
                            // runs.
                            busy.value = true
                            // Either outcome closes the dialog and reports through the notice
                            // dialog.
                            ClientState.addContact(token.value, addText.value.trim(), "")
                                .onSuccess { addOpen.value = false; notice.value = "好友申请已发送，对方同意后会出现在联系人中" }
                                .onFailure { addOpen.value = false; notice.value = it.message ?: "添加失败" }
                            busy.value = false
                        }
                    },
                    enabled = !busy.value && addText.value.isNotBlank(),
                ) { Text("发送申请") }
            },
            dismissButton = { TextButton(onClick = { addOpen.value = false }, enabled = !busy.value, content = ContactsLambdas.cancelButton) },
        )
    }
    // Stays open until dismissed, which clears notice.
    if (notice.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { notice.value = "" },
            text = { Text(notice.value) },
            confirmButton = { TextButton(onClick = { notice.value = "" }, content = ContactsLambdas.confirmLabel) },
        )
    }
}
