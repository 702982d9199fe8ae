/*
 * Shows a searchable, grouped contact picker for starting a private chat, and keeps the list
 * current by polling and by on-demand fresh fetches. The screen holds all its state in remembered
 * MutableStates and passes them to refreshContacts. That function requests "contacts", maps each
 * JSON entry to a ChatRecipient and writes either the list or an error message back into those
 * states. A separate capabilities request decides whether the encryption switch can be turned on.
 * Tapping a row hands the contact and the encryption choice to CreatePrivateChatAction, which also
 * receives the refreshing flag that gates the refresh button, the switch and further taps.
 */
package com.synonix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Filtering, sorting and grouping are recomputed from contacts and query on every recomposition,
 * so the list reacts to both typing and background polls without extra state.
 */
@Composable
fun CreateChatContactsScreen(
    token: String,
    owner: String,
    onBack: () -> Unit,
    onSelected: (String, String, String, Boolean) -> Unit,
) {
    // The user's encryption choice starts off and reaches CreatePrivateChatAction unchanged when a
    // contact is tapped.
    val encryptMe = remember { mutableStateOf(false) }
    val encryptionAvailable = remember { mutableStateOf(false) }
    LaunchedEffect(token) {
        // A thrown request, a missing key or a non-boolean value all leave this false, so the
        // switch stays disabled unless the server plainly reports encryptedText as true.
        encryptionAvailable.value = runCatching { liveApiFreshRequest("capabilities", token).optBoolean("encryptedText", false) }.getOrDefault(false)
    }
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val contacts = remember { mutableStateOf<List<ChatRecipient>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // Starts true so the progress bar shows and the empty-state text stays hidden until the first
    // refreshContacts finishes. Nothing sets it back to true, so later polls do not show the bar.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Poll the contact list every 15 seconds while the screen is shown.
    LaunchedEffect(token) {
        // The loop ends only when the effect is cancelled, when the screen leaves composition or
        // the token changes. A new token restarts it with an immediate fetch. Polling uses
        // liveApiRequest, not the fresh variant.
        while (true) {
            refreshContacts(token, loading, error, contacts)
            delay(15_000)
        }
    }
    // A blank query keeps every contact; otherwise the match is a case-insensitive substring on
    // name or account. For example, "li" keeps a contact named "Lily" or one with account "li01".
    // The result is sorted by name.
    val filtered = contacts.value.filter {
        query.value.isBlank() || it.name.contains(query.value, ignoreCase = true) || it.account.contains(query.value, ignoreCase = true)
    }.sortedBy { it.name }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Text("‹") }
                Text("通讯录", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(
                    enabled = !refreshing.value,
                    onClick = {
                        scope.launch {
                            // Clearing the error before fetching removes a stale message even
                            // while the request is still running. This request passes fresh =
                            // true.
                            error.value = ""
                            refreshContacts(token, loading, error, contacts, fresh = true)
                        }
                    },
                ) {
                    Text("↻")
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The label adds an unavailable suffix whenever the capabilities check did not
                // return true.
                Text(
                    text = if (encryptionAvailable.value) "加密聊天" else "加密聊天（暂未开放）",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Switch(
                    checked = encryptMe.value,
                    onCheckedChange = { encryptMe.value = it },
                    enabled = !refreshing.value && encryptionAvailable.value,
                )
            }
            Text(
                "选择联系人开始聊天",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 10.dp),
            )
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索联系人") },
                leadingIcon = { Text("🔍") },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
            if (loading.value || refreshing.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
            }
            if (error.value.isNotBlank()) {
                Text(
                    text = error.value,
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This text is shown only after loading. It tells an empty address book apart from a
            // query that matched nothing.
            if (!loading.value && filtered.isEmpty()) {
                Text(
                    text = if (contacts.value.isEmpty()) "暂无联系人，请先在联系人页面添加好友" else "未找到匹配联系人",
                    modifier = Modifier.padding(top = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            LazyColumn(
                modifier = Modifier.weight(1f).padding(top = 12.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // groupBy keeps first-appearance order, so sections follow the name-sorted order
                // of each group's first member. Contacts with a blank group get rows but no
                // header.
                val groups = filtered.groupBy { it.group }
                groups.forEach { (group, rows) ->
                    if (group.isNotBlank()) {
                        item(key = "group-$group") {
                            Text(group, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                    // Accounts serve as lazy-list keys, so each account must appear only once
                    // among the filtered rows.
                    items(rows, key = { it.account }) { contact ->
                        ListItem(
                            headlineContent = { Text(contact.name) },
                            supportingContent = { Text(contactStatusText(contact.blocked, contact.online)) },
                            leadingContent = {
                                ProfileAvatar(
                                    name = contact.name,
                                    account = contact.account,
                                    token = token,
                                    version = contact.avatarVersion,
                                    size = 46.dp,
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // Blocks a second tap while a chat is being created, so one
                                    // contact cannot start two creation requests. The same flag
                                    // disables the refresh button and the encryption switch.
                                    if (refreshing.value) return@clickable
                                    // CreatePrivateChatAction returns something callable, and the
                                    // trailing () invokes it at once with the shared scope and
                                    // state.
                                    CreatePrivateChatAction(scope, refreshing, error, token, contact, encryptMe, onSelected)()
                                },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fetches the contact list and reports through the given states instead of returning a value.
 * Success replaces contacts and clears error; failure keeps the previous list and sets error.
 * loading is cleared on every path.
 */
internal suspend fun refreshContacts(
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    contacts: MutableState<List<ChatRecipient>>,
    fresh: Boolean = false,
) {
    // With a blank token no request is made, and the existing contacts are left untouched.
    if (token.isBlank()) {
        loading.value = false
        error.value = "请先登录"
        return
    }
    // Any exception inside, such as getString throwing for an entry without "account", fails the
    // whole refresh. The earlier list then stays on screen.
    runCatching {
        val response = if (fresh) liveApiFreshRequest("contacts", token) else liveApiRequest("contacts", token)
        response.optJSONArray("contacts").let { array ->
            buildList {
                // A response without a "contacts" array yields zero iterations and an empty list.
                // That counts as success and clears the shown contacts.
                for (i in 0 until (array?.length() ?: 0)) {
                    array!!.getJSONObject(i).let { item ->
                        add(
                            ChatRecipient(
                                account = item.getString("account"),
                                name = item.optString("remark").ifBlank { item.optString("handle").ifBlank { item.optString("nickname", item.getString("account")) } },
                                online = !item.isNull("online") && item.optBoolean("online"),
                                blocked = item.optBoolean("blocked"),
                                avatarVersion = item.optString("avatarVersion"),
                                group = item.optString("group"),
                            ),
                        )
                    }
                }
            }
        }
    }
        .onSuccess {
            contacts.value = it
            error.value = ""
        }
        .onFailure { error.value = it.message ?: "通讯录加载失败，请重试" }
    loading.value = false
}
