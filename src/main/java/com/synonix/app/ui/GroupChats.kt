/*
 * Drives the group-chat screen. A startup effect reads the token and account from a preferences
 * repository, loads the groups from the "conversations" endpoint, and then shows one group's
 * detail, the group list, or a create-group dialog. State lives in MutableState holders created in
 * GroupChatsContent and passed by reference to helpers such as groupChatsContentRefresh and the
 * list and dialog composables, so their writes recompose this screen. The detail view polls
 * settings and messages every three seconds, reports incoming messages as read, and sends text.
 * The small read and write helpers only wrap a holder's value, and groupReadStatus and
 * groupMessageTime format labels for each message.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.synonix.app.R
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Entry composable for the group-chat screen. It renders one of four states in order: a spinner
 * while the startup effect runs, an error page if a requested group was not found, the detail view
 * of the selected group, or the list with an optional create dialog. initialGroupId takes
 * precedence over initialCreate.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun GroupChatsContent(
    onBack: () -> Unit,
    initialCreate: Boolean,
    initialGroupId: String,
    savedOnly: Boolean,
    onGroupOpened: (String) -> Unit,
) {
    // Back from any state of this screen goes straight to onBack, not to an earlier state of the
    // screen.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each holder is kept as a named MutableState as well as a delegated var, so helpers that take
    // the holder (refresh, list, dialog buttons) can write it and this composable still sees the
    // change.
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    val accountState = remember { mutableStateOf("") }
    var account by accountState
    val groupsState = remember { mutableStateOf(emptyList<GroupRow>()) }
    var groups by groupsState
    val selectedState = remember { mutableStateOf<GroupRow?>(null) }
    var selected by selectedState
    // Starts true so only the spinner shows until the startup effect ends, and nothing in this
    // function sets it back to true.
    var openingInitialGroup by remember { mutableStateOf(true) }
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val createOpenState = remember { mutableStateOf(false) }
    var createOpen by createOpenState
    val groupNameState = remember { mutableStateOf("") }
    var groupName by groupNameState
    val friendsState = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var friends by friendsState
    val pickedState = remember { mutableStateOf(setOf<String>()) }
    val creatingState = remember { mutableStateOf(false) }
    // Load credentials and groups, then open the requested group or the create dialog.
    LaunchedEffect(Unit) {
        // Any failure here (reflection, network or JSON) lands in the catch, and the flags after
        // it are still cleared, so the spinner always ends.
        try {
            // PrefsRepository is looked up by name at runtime.
            val repository = Class.forName("com.synonix.app.data.PrefsRepository")
                .getConstructor(Context::class.java)
                .newInstance(context)
            @Suppress("UNCHECKED_CAST")
            token = (repository.javaClass.getMethod("getToken").invoke(repository) as Flow<String>).first()
            @Suppress("UNCHECKED_CAST")
            account = (repository.javaClass.getMethod("getAccount").invoke(repository) as Flow<String>).first()
            // The refresh writes groupsState inside this same coroutine, so the next lines already
            // read the new list.
            groupChatsContentRefresh(tokenState, savedOnly, groupsState, errorState, loadingState)
            if (initialGroupId.isNotBlank()) {
                // If the id is not in the loaded list, for example because savedOnly filtered it
                // out or the refresh failed, selected stays null and the not-found page appears.
                selected = groups.firstOrNull { it.id == initialGroupId }
                if (selected == null) error = "群聊暂时无法加载，请返回重试"
            }
            // The create dialog opens at startup only when no specific group was requested.
            if (initialGroupId.isBlank() && initialCreate) {
                val json = liveApiRequest("contacts", token)
                val arr = json.optJSONArray("contacts")
                val list = mutableListOf<Pair<String, String>>()
                // A missing contacts array gives zero iterations, so the !! below runs only when
                // arr is non-null.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val item = arr!!.getJSONObject(i)
                    if (!item.optBoolean("blocked")) {
                        // Blocked contacts are left out. Each pair is (account, display name), and
                        // the account is used as the name when the contact has no nickname.
                        list.add(Pair(item.getString("account"), item.optString("nickname", item.getString("account"))))
                    }
                }
                friends = list
                createOpen = true
            }
        } catch (throwable: Throwable) {
            // Reflective calls wrap their failures, and such wrappers often carry no message, in
            // which case the default load-failure text is shown.
            error = throwable.message ?: "群聊加载失败"
        }
        // Cleared after the try block so both success and failure leave the loading state.
        loading = false
        openingInitialGroup = false
    }
    if (openingInitialGroup) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            LoadingIndicator()
        }
        return
    }
    // A requested group that could not be resolved shows only a back button and the error, never
    // the full list.
    if (initialGroupId.isNotBlank() && selected == null) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(if (error.isBlank()) "群聊暂时无法加载" else error, color = MaterialTheme.colorScheme.error)
        }
        return
    }
    val current = selected
    // Keyed on the group id, so onGroupOpened fires once for each distinct opened group rather
    // than on every recomposition.
    LaunchedEffect(current?.id) {
        current?.let { onGroupOpened(it.id) }
    }
    if (current != null) {
        // The detail view replaces the whole screen, and its own BackHandler also calls onBack.
        GroupChatDetail(current, token, account, onBack)
        return
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // The list gets the raw holders so it can select a group, reload, or open the create
        // dialog by writing them.
        GroupChatsList(onBack, scope, tokenState, creatingState, errorState, friendsState, pickedState, groupNameState, createOpenState, loadingState, groupsState, savedOnly, selectedState)
    }

    // The dialog's buttons receive the same holders as the list, so a successful create can update
    // groups and selection directly.
    if (createOpen) {
        AlertDialog(
            onDismissRequest = { dismissCreateGroupDialog(initialCreate, onBack, creatingState, createOpenState) },
            confirmButton = { CreateGroupConfirmButton(scope, savedOnly, pickedState, creatingState, tokenState, groupNameState, accountState, friendsState, selectedState, createOpenState, groupsState, errorState, loadingState) },
            dismissButton = { CreateGroupCancelButton(initialCreate, onBack, creatingState, createOpenState) },
            title = { ComposableSingletonsGroupChats.createGroupTitle() },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Edits that would go past 60 characters are rejected whole, not truncated: a
                    // paste taking the name from 55 to 65 characters leaves it at 55.
                    OutlinedTextField(value = groupName, onValueChange = { if (it.length <= 60) groupName = it }, label = { ComposableSingletonsGroupChats.groupNameLabel() })
                    Text("选择至少两位好友", modifier = Modifier.padding(vertical = 8.dp))
                    if (friends.isEmpty()) Text("暂无可选好友，请先添加好友", style = MaterialTheme.typography.bodySmall)
                    LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                        // Rows are keyed by account so picks stay with the right contact when the
                        // list changes. LazyColumn requires unique keys, so the same account
                        // appearing twice would throw.
                        items(friends.size, key = { index -> friends[index].first }) { index ->
                            GroupChatsItemContent(friends, pickedState)(this, index)
                        }
                    }
                    // Errors from the create flow appear inside the dialog as well, because the
                    // dialog draws on top of the list.
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
}


/**
 * This helper and the ones that follow only read or set a holder's value, with no extra logic, so
 * going through them recomposes readers exactly as a direct assignment would.
 */
internal fun readToken(value: androidx.compose.runtime.MutableState<String>) = value.value

internal fun readAccount(value: androidx.compose.runtime.MutableState<String>) = value.value

internal fun readGroups(value: androidx.compose.runtime.MutableState<List<GroupRow>>) = value.value

internal fun writeGroups(value: androidx.compose.runtime.MutableState<List<GroupRow>>, setValue: List<GroupRow>) {
    value.value = setValue
}

internal fun readSelected(value: androidx.compose.runtime.MutableState<GroupRow?>) = value.value

internal fun readOpeningInitialGroup(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

internal fun writeOpeningInitialGroup(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

internal fun readLoading(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

internal fun writeLoading(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

internal fun readError(value: androidx.compose.runtime.MutableState<String>) = value.value

internal fun writeError(value: androidx.compose.runtime.MutableState<String>, setValue: String) {
    value.value = setValue
}

internal fun readCreateOpen(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

internal fun writeCreateOpen(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

internal fun readGroupName(value: androidx.compose.runtime.MutableState<String>) = value.value

internal fun readFriends(value: androidx.compose.runtime.MutableState<List<Pair<String, String>>>) = value.value

internal fun readPicked(value: androidx.compose.runtime.MutableState<Set<String>>) = value.value

internal fun readCreating(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

internal fun writeCreating(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

/**
 * Reloads the group list from the "conversations" response. With savedOnly, only groups
 * marked savedToContacts are kept. On failure the previous list stays in place and only the status
 * message changes.
 */
internal suspend fun groupChatsContentRefresh(
    token: MutableState<String>,
    savedOnly: Boolean,
    groups: androidx.compose.runtime.MutableState<List<GroupRow>>,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    // runCatching turns network and JSON failures into a Result, so this suspend function only
    // throws on cancellation.
    val result = runCatching {
        val json = liveApiRequest(
            "conversations",
            readToken(token)
        ) as JSONObject
        val arr = json.optJSONArray("conversations")
        val list = mutableListOf<GroupRow>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val item = arr!!.getJSONObject(i)
            // Entries whose type is not exactly "group", including ones with no type, are skipped.
            if (item.optString("type") != "group") continue
            // With savedOnly, an entry without savedToContacts counts as false and is dropped.
            if (savedOnly && !item.optBoolean("savedToContacts")) continue
            list.add(
                GroupRow(
                    id = item.getString("id"),
                    name = item.optString("name").ifBlank { "群聊" },
                    count = item.optJSONArray("participants")?.length() ?: 0,
                    preview = item.optJSONObject("lastMessage")?.optString("content") ?: "",
                    members = (0 until (item.optJSONArray("participants")?.length() ?: 0)).map {
                        item.getJSONArray("participants").getString(it)
                    },
                    names = item.optJSONObject("participantNames")?.let { names ->
                        names.keys().asSequence().associateWith { names.optString(it) }
                    } ?: emptyMap(),
                    slug = item.optString("slug"),
                    visibility = item.optString("visibility"),
                    isolationMode = item.optString("isolationMode"),
                    channelStatus = item.optString("channelStatus"),
                    version = item.optLong("version"),
                )
            )
        }
        list
    }
    // Only a success replaces the list and clears the message. A failure leaves the previous
    // groups on screen.
    if (result.isSuccess) {
        groups.value = result.getOrThrow()
        statusMessage.value = ""
    }
    // A failure without a message falls back to the generic load-failure text.
    result.onFailure { statusMessage.value = it.message ?: "群聊加载失败" }
    // Loading is cleared whether the request worked or not.
    isLoading.value = false
}


/**
 * Detail view for one group. Per-group state is keyed on row.id, and a polling loop keeps the
 * messages and settings fresh while the composer sends text.
 */
@Composable
private fun GroupChatDetail(
    row: GroupRow,
    token: String,
    account: String,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember(row.id) discards settings, messages and the draft when a different group is shown.
    val meta = remember(row.id) { mutableStateOf<JSONObject?>(null) }
    val latest = remember(row.id) { mutableStateOf(0L) }
    val rows = remember(row.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val draft = rememberSaveable(row.id) { mutableStateOf("") }
    // error and show are not keyed on the group, so they carry over if row.id changes.
    val error = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    val lastRead = remember(row.id) { mutableStateOf("") }
    // Id sent with each message. It is replaced only after a successful send, so a retry after a
    // failure reuses the same id.
    val uuid = remember(row.id) { mutableStateOf(UUID.randomUUID().toString()) }
    val avatar = remember(row.id) { mutableStateOf<Bitmap?>(null) }

    // Polls settings and messages every three seconds and reports the newest message from others as read.
    LaunchedEffect(row.id) {
        // Runs until the composable leaves or row.id changes. Either cancels the coroutine at its
        // next suspension, such as the delay.
        while (true) {
            runCatching {
                // A settings failure is ignored and meta keeps its last value. The id is
                // URL-encoded before it goes into the query string.
                val settings = liveApiFreshRequest("group-settings?conversationId=${URLEncoder.encode(row.id, "UTF-8")}", token).optJSONObject("settings")
                if (settings != null) meta.value = settings
            }
            refreshGroupChat(row, token, rows, error)
            // The key combines the newest message id from someone else with the receipts flag, for
            // example "m42|true". If receipts switch to false, the key becomes "m42|false" and the
            // read report is sent again with shareReceipts false.
            val key = "${rows.value.lastOrNull { it.optString("sender") != account }?.optString("id").orEmpty()}|${meta.value?.optBoolean("readReceipts", true) ?: true}"
            val last = rows.value.lastOrNull { it.optString("sender") != account }
            // A report is sent only when such a message exists, the key changed since the last
            // report, and accountIsReadOnly(token) is false.
            if (!last?.optString("id").isNullOrBlank() && key != lastRead.value && !accountIsReadOnly(token)) {
                runCatching {
                    liveApiRequest("messages/read", token, JSONObject().put("conversationId", row.id).put("shareReceipts", meta.value?.optBoolean("readReceipts", true) ?: true))
                    // lastRead is updated only if the request did not throw, so a failed report is
                    // retried on the next poll.
                    lastRead.value = key
                }
            }
            // Three seconds between polls, counted from the end of the previous round's requests.
            delay(3_000)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        val context = LocalContext.current
        // True while a send runs, and passed to the composer as its sending flag.
        val wait = remember { mutableStateOf(false) }
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding()
                .systemBarsPadding()
        ) {
            GroupCenteredHeader(
                title = row.title.ifBlank { "群聊" },
                subtitle = row.slug.ifBlank { if (row.visibility == "private" && row.isolationMode == "strict") "私密独立群" else "公开透明群" },
                onBack = onBack
            )
            // System messages are hidden and the fetched order is reversed. Reply only builds a
            // payload from the message and shows replyableText in a toast, or a cannot-quote
            // notice when that text is blank.
            ChatMessagesList(
                rows = rows.value.filterNot { it.optString("messageType") == "system" }.reversed(),
                account = account,
                readReceiptsEnabled = meta.value?.optBoolean("readReceipts", true) ?: true,
                token = token,
                draftLength = draft.value.length,
                onReply = { item ->
                    val message = JSONObject()
                        .put("encryptedMessageId", item.optString("id"))
                        .put("messageType", item.optString("messageType", "text"))
                        .put("plainText", localizedPlainText(item.optString("plainText")).ifBlank { "加密文件" })
                        .put("plaintextTransport", item.optString("plaintextTransport"))
                    Toast.makeText(context, replyContext.replyableText(message).ifBlank { "这条消息无法引用" }, Toast.LENGTH_SHORT).show()
                }
            )
            // The sync or send error is shown between the messages and the tools.
            error.value.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFB42318), modifier = Modifier.padding(horizontal = 18.dp))
            }
            GroupChatTools(row, token, account, Modifier.padding(horizontal = 12.dp), onBack)
            // dissolved shows a disabled notice button, archived shows a disabled composer with a
            // message, and any other status allows sending.
            when (row.channelStatus) {
                "dissolved" -> FixedActionButton(
                    text = "该群已解散，会话历史已冻结为只读",
                    icon = Icons.Default.Block,
                    enabled = false,
                    onClick = {}
                )
                "archived" -> ComposerPanel(
                    draft = draft.value,
                    onDraftChange = { draft.value = it },
                    onEmoji = { show.value = !show.value },
                    onSend = {},
                    sending = false,
                    disabled = true,
                    disabledMessage = "群聊已归档，不能再发送消息"
                )
                else -> ComposerPanel(
                    draft = draft.value,
                    onDraftChange = { draft.value = it },
                    onEmoji = { show.value = !show.value },
                    onSend = {
                        wait.value = true
                        error.value = ""
                        scope.launch {
                            // The receipts flag falls back to true when settings are missing. On
                            // success the draft is cleared and a new message id is drawn.
                            runCatching { sendGroupText(token, account, row, meta.value?.optBoolean("readReceipts", true) ?: true, uuid.value, draft.value, null) }.onSuccess {
                                draft.value = ""
                                uuid.value = UUID.randomUUID().toString()
                            }.onFailure {
                                error.value = it.message ?: "群消息发送失败"
                            }
                            // Reset after both success and failure so the composer never stays in
                            // the sending state.
                            wait.value = false
                        }
                    },
                    sending = wait.value
                )
            }
            // Picking an emoji appends it to the draft and closes the panel.
            if (show.value) {
                EmojiPanel {
                    draft.value += it
                    show.value = false
                }
            }
        }
    }
}


private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState(state: MutableState<String>): String = state.value

/**
 * Fetches the newest page of the group's messages and publishes it. On failure it keeps the old
 * messages and sets the status text.
 */
private suspend fun refreshGroupChat(
    group: GroupRow,
    token: String,
    messages: MutableState<List<JSONObject>>,
    status: MutableState<String>,
) {
    val result =
        runCatching {
            val encodedId = URLEncoder.encode(group.id, "UTF-8")
            val firstPath = "messages?conversationId=$encodedId&pageSize=100"
            val firstPage = liveApiFreshRequest(firstPath, token) as JSONObject
            // A missing total counts as 0. finalPage rounds up: 250 gives 3, 100 gives 1 and 0
            // gives 0.
            val total = firstPage.optInt("total")
            val finalPage = (total + 99) / 100
            val loaded = firstPage
            // With more than one page of history, only the last page is loaded.
            val page =
                if (total > 100) {
                    val lastPath = "messages?conversationId=$encodedId&pageSize=100&page=$finalPage"
                    liveApiFreshRequest(lastPath, token) as JSONObject
                } else {
                    loaded
                }
            val array = page.optJSONArray("messages")
            buildList<JSONObject> {
                for (i in 0 until (array?.length() ?: 0)) {
                    add(array!!.getJSONObject(i))
                }
            }
        }

    result
        .onSuccess {
            // Each sender is recorded before the list is published to the UI.
            it.forEach(::rememberMessageSender)
            messages.value = it
            status.value = ""
        }
        .onFailure {
            // A failure keeps the previous messages and shows the error or the default
            // sync-failure text.
            status.value = it.message ?: "消息同步失败"
        }
}


/**
 * Send button for a group chat. The actual send runs in sendGroupChatMessage, which gets every
 * holder it may update.
 */
@Composable
internal fun groupChatDetailSendButton(
    me: String,
    input: MutableState<String>,
    scope: CoroutineScope,
    row: GroupRow,
    messages: MutableState<List<JSONObject>>,
    sentText: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Sending needs text, no send in progress and a writable account.
    val enabled = input.value.isNotBlank() && !sending.value && !accountIsReadOnly(me)
    // The click lambda is kept across recompositions and reads input.value only when clicked, so
    // it always sends the current text.
    val onClick = remember<() -> Unit>(input, scope, me, row, messages, sentText) {
        {
            // Leading and trailing spaces are trimmed before sending, and the enabled check
            // already needs non-blank text.
            val text = input.value.trim()
            scope.launch {
                sendGroupChatMessage(messages, me, row, text, sentText, input, sending, error)
            }
        }
    }
    // tint Unspecified keeps the drawable's own colors.
    IconButton(onClick = onClick, enabled = enabled) { Icon(painterResource(R.drawable.ic_tg24_send_origami_boat), contentDescription = "发送", tint = Color.Unspecified, modifier = Modifier.size(32.dp)) }
}

/**
 * Formats a message timestamp as hours and minutes in the device zone. Any string that
 * Instant.parse rejects gives an empty string instead of an error.
 */
internal fun groupMessageTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
}.getOrDefault("")

/**
 * Chooses a read label by checking these cases in order. 3 of 3 read shows all read, 2 of 5 shows
 * a count of readers, 0 read with readReceiptAvailable false shows that the count is not public, 0
 * of 4 shows zero read, and no recipients with no reads shows saved on the server.
 */
fun groupReadStatus(message: JSONObject): String {
    val read = message.optInt("readCount")
    val total = message.optInt("recipientCount")
    return when {
        total > 0 && read >= total -> "全部已读"
        read > 0 -> "${read}人已读"
        !message.optBoolean("readReceiptAvailable", true) -> "已读人数未公开"
        total > 0 -> "0人已读"
        else -> "服务器已保存"
    }
}

/**
 * These setters only assign a holder's value, so each write triggers recomposition of every
 * composable reading that holder.
 */
private fun setScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setContentText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setContentFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setContentRows(state: MutableState<List<GroupRow>>, value: List<GroupRow>) {
    state.value = value
}

internal fun setContentSelectedRow(state: MutableState<GroupRow?>, value: GroupRow?) {
    state.value = value
}

internal fun setContentDraft(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setContentSearch(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setContentPairs(state: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) {
    state.value = value
}

internal fun setContentIds(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

/**
 * Same single assignment, for a nullable JSON holder.
 */
private fun setDetailJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setDetailMessages(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

internal fun setDetailInput(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setDetailSendText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same single assignment, for an error-text holder.
 */
private fun setDetailError(state: MutableState<String>, value: String) {
    state.value = value
}
