/*
 * Compose UI for group chats: a full-screen dialog host, the group list with its create action,
 * the create dialog's confirm and cancel buttons, and a group's message page. Most state is passed
 * in as MutableState holders owned by the caller. Composables read these holders, and coroutines
 * launched in the passed CoroutineScope write them. The create flow runs in order: the header
 * button launches openCreateGroupDialog, which loads contacts and opens the dialog. Confirm then
 * launches createGroupChat, and cancel or dismiss closes the dialog. The message page keeps
 * per-chat menu, draft and reply-target state in file-level snapshot maps keyed by chatId.
 */
package com.synonix.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hosts GroupChatsContent in a full-screen dialog. The entry flags are copied into saveable state,
 * so after a group opens, a configuration change brings back that group instead of the create
 * flow.
 */
@Composable
fun GroupChatsScreen(
    onBack: () -> Unit,
    initialCreate: Boolean = false,
    initialGroupId: String = "",
    savedOnly: Boolean = false,
    onGroupOpened: (String) -> Unit = {}
) {
    // rememberSaveable without keys keeps its first value, so a later initialGroupId from the
    // caller is not picked up. Only the onGroupOpened callback below changes it.
    var groupId by rememberSaveable { mutableStateOf(initialGroupId) }
    // Cleared to false once a group opens, so a recreated screen does not start creating again.
    var create by rememberSaveable { mutableStateOf(initialCreate) }

    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Inside a Dialog, LocalView is the dialog's own view, so its parent leads to the dialog
        // window rather than the activity window.
        val dialogView = LocalView.current
        val scrim = MaterialTheme.colorScheme.surface
        // A surface with luminance 0.5 or less counts as dark; for example, a black surface has
        // luminance 0, so dark is true.
        val dark = scrim.luminance() <= 0.5f
        // Remove the dialog dim and match the system bar icons to the surface brightness.
        SideEffect {
            (dialogView.parent as? DialogWindowProvider)?.window?.let { window ->
                window.setDimAmount(0f)
                // The light-appearance flags are the inverse of dark: a light surface gets dark
                // bar icons, and a dark surface gets light ones. If the parent is not a
                // DialogWindowProvider, none of this block runs.
                WindowCompat.getInsetsController(window, dialogView).isAppearanceLightStatusBars = !dark
                WindowCompat.getInsetsController(window, dialogView).isAppearanceLightNavigationBars = !dark
            }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Box(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // The current create and groupId values are passed as the content's initial
                // values. The callback updates them before forwarding the id, so the saved state
                // follows the group the user opened.
                GroupChatsContent(
                    onBack = onBack,
                    initialCreate = create,
                    initialGroupId = groupId,
                    savedOnly = savedOnly,
                    onGroupOpened = { openedId ->
                        groupId = openedId
                        create = false
                        onGroupOpened(openedId)
                    }
                )
            }
        }
    }
}


/**
 * Draws the header, a progress bar, any error, an empty-state text and the group rows. It reads
 * the hoisted holders through the read helpers. Tapping a row only writes selected, so opening a
 * group is left to whoever observes that holder.
 */
@Composable
internal fun GroupChatsList(
    onBack: () -> Unit,
    scope: CoroutineScope,
    token: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    friends: MutableState<List<Pair<String, String>>>,
    picked: MutableState<Set<String>>,
    groupName: MutableState<String>,
    createOpen: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    groups: MutableState<List<GroupRow>>,
    savedOnly: Boolean,
    selected: MutableState<GroupRow?>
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
            IconButton(onClick = onBack) { ComposableSingletonsGroupChats.backIcon() }
            Text(
                "群聊",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )

            // The create button is enabled only when a token is set and no request is running.
            // A blank token disables it even when idle.
            val canCreate = readToken(token).isNotBlank() &&
                !readCreating(busy)
            // The lambda is rebuilt only when scope changes. It captures the state holders rather
            // than their values, so it sees the current values when clicked.
            val onClick = remember(scope) {
                {
                    startCreateGroup(scope, busy, error, token, friends, picked, groupName, createOpen)
                }
            }
            IconButton(
                onClick = onClick,
                enabled = canCreate
            ) {
                ComposableSingletonsGroupChats.createGroupIcon()
            }
        }
        // A single bar covers both list loading and the friend load, because openCreateGroupDialog
        // also sets busy.
        if (readLoading(loading) || readCreating(busy)) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (readError(error).isNotBlank()) {
            Text(
                readError(error),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The placeholder appears only once loading has finished. Its weight(1f) takes the
        // remaining height above the empty LazyColumn.
        if (!readLoading(loading) && readGroups(groups).isEmpty()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The empty text depends on savedOnly: one message for no saved group chats,
                // another for no group chats at all.
                Text(
                    if (savedOnly) "暂无已保存的群聊" else "暂无群聊",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Keying rows by group id keeps each row's item state attached to its group when the list
        // changes. Compose requires these keys to be unique.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The rows list is read once per build of the list scope, so the count and the key
            // lambda use the same snapshot.
            val rows = readGroups(groups)
            items(
                count = rows.size,
                key = { rows[it].id },
            ) { index ->
                val row = rows[index]
                GroupChatsRowItem(row, selected)
            }
        }
    }
}

// Starts loading the friends for the create dialog in the screen's coroutine scope.
private fun startCreateGroup(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    token: MutableState<String>,
    friends: MutableState<List<Pair<String, String>>>,
    picked: MutableState<Set<String>>,
    groupName: MutableState<String>,
    createOpen: MutableState<Boolean>
) {
    // The job is not kept, so nothing here cancels it. It ends with the scope or when
    // openCreateGroupDialog returns.
    scope.launch {
        openCreateGroupDialog(busy, error, token, friends, picked, groupName, createOpen)
    }
}

/**
 * Used for outside taps and back presses. It returns without doing anything while busy is set, so
 * the dialog cannot be closed during a request.
 */
internal fun dismissCreateGroupDialog(
    leaveOnCancel: Boolean,
    onLeave: () -> Unit,
    busy: MutableState<Boolean>,
    createOpen: MutableState<Boolean>
) {
    if (readCreating(busy)) {
        return
    }
    writeCreateOpen(createOpen, false)
    // The dialog is closed either way. onLeave runs only when leaveOnCancel is true.
    if (leaveOnCancel) {
        onLeave()
    }
}

@Composable
internal fun CreateGroupConfirmButton(
    scope: CoroutineScope,
    savedOnly: Boolean,
    picked: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    token: MutableState<String>,
    groupName: MutableState<String>,
    account: MutableState<String>,
    friends: MutableState<List<Pair<String, String>>>,
    selected: MutableState<GroupRow?>,
    createOpen: MutableState<Boolean>,
    groups: MutableState<List<GroupRow>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // Confirm is enabled only with at least two friends picked and no request running. With one
    // friend picked, it stays disabled.
    TextButton(
        onClick = remember(scope, savedOnly) {
            {
                launchCreateGroup(
                    scope, busy, token, groupName, picked, account, friends, selected, createOpen,
                    savedOnly, groups, error, loading
                )
            }
        },
        enabled = readPicked(picked).size >= 2 && !readCreating(busy),
    ) {
        ComposableSingletonsGroupChats.createButtonText(this)
    }
}

// Creates the group from the picked friends in the screen's coroutine scope.
private fun launchCreateGroup(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    token: MutableState<String>,
    groupName: MutableState<String>,
    picked: MutableState<Set<String>>,
    account: MutableState<String>,
    friends: MutableState<List<Pair<String, String>>>,
    selected: MutableState<GroupRow?>,
    createOpen: MutableState<Boolean>,
    savedOnly: Boolean,
    groups: MutableState<List<GroupRow>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // Same launch pattern as startCreateGroup: the job is not kept and runs until createGroupChat
    // returns or the scope ends.
    scope.launch {
        createGroupChat(
            busy, token, groupName, picked, account, friends, selected, createOpen,
            savedOnly, groups, error, loading
        )
    }
}

@Composable
internal fun CreateGroupCancelButton(
    leaveOnCancel: Boolean,
    onLeave: () -> Unit,
    busy: MutableState<Boolean>,
    createOpen: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(leaveOnCancel, onLeave) {
            {
                cancelCreateGroup(leaveOnCancel, onLeave, createOpen)
            }
        },
        enabled = !readCreating(busy),
    ) {
        ComposableSingletonsGroupChats.cancelButtonText(this)
    }
}


// This file holds part of the group chat screen: the content of the detail page,
// with its header row, online count, message list, input field and tool bar.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun groupChatDetailContent(
    userId: String,
    input: MutableState<String>,
    requestId: MutableState<String>,
    group: GroupRow,
    chatId: String,
    onBack: () -> Unit,
    onlineStats: MutableState<JSONObject?>,
    error: MutableState<String>,
    messages: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // imePadding shrinks the column when the keyboard opens, so the input field and tool bar stay
    // above it.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp)
    ) {
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            // A down arrow rotated 90 degrees clockwise points left and serves as the back icon.
            IconButton(onBack) { Icon(Icons.Outlined.KeyboardArrowDown, StringsZh.returnTo("群聊摘要"), Modifier.rotate(90f)) }
            Column(Modifier.weight(1f)) {
                Text("${group.name}（${group.count}）", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val stats = onlineStats.value
                // When stats are null, an "unavailable" text is shown. When onlineCount is missing
                // from the stats, optInt gives 0, so the label reads zero people online.
                Text(if (stats == null) "在线人数暂不可用" else "${stats.optInt("onlineCount")} 人在线", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // reverseLayout together with the reversed list puts the newest message at index 0,
            // drawn at the bottom, where the list starts.
            LazyColumn(Modifier.fillMaxSize(), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(8.dp)) { val items = messages.value.reversed()
                // getString("id") throws JSONException for a message without an id. indexOf finds
                // this item's position so its neighbour can be read.
                items(items, key = { it.getString("id") }) { item -> val index = items.indexOf(item)
                    val context = LocalContext.current
                    // prev is the entry one step closer to the newest message, which is drawn just
                    // below this one. The sender's name is hidden when prev has the same senderId
                    // and the createdAt difference is under 300,000 ms, which is five minutes.
                    val prev = items.getOrNull(index - 1)
                    val sameAuthor = prev != null && prev.optString("senderId") == item.optString("senderId") &&
                        item.optLong("createdAt") - prev.optLong("createdAt") < 300_000L
                    val mine = item.optString("senderId") == userId
                    val targetId = item.optString("replyToMessageId")
                    // The replied-to message is searched only among the loaded messages. When it
                    // is not found, the sender is empty and groupChatDescription shows the
                    // not-loaded text.
                    val targetSender = if (targetId.isBlank()) "" else items.find { message -> message.optString("id") == targetId }?.optString("senderName").orEmpty()
                    Column {
                        // A blank sender name is shown as "我".
                        if (!sameAuthor) Text(item.optString("senderName").ifBlank { "我" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        if (targetId.isNotBlank()) Text("回复 ${groupChatDescription(targetSender)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Box {
                            // A long press stores this message's id under chatId, so each chat has
                            // at most one open menu. A plain tap does nothing.
                            Surface(color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { displayGroupActions[chatId] = item.optString("id") }), contentColor = MaterialTheme.colorScheme.onSurface) { Column(Modifier.padding(10.dp)) { ChatMessageText(item) } }
                            // The menu is expanded only for the message whose id matches the
                            // stored one. Dismissing it removes the chat's entry, which closes it.
                            DropdownMenu(expanded = displayGroupActions[chatId] == item.optString("id"), onDismissRequest = { displayGroupActions.remove(chatId) }) {
                                // Reply and Quote both close the menu, prefill a draft in
                                // inputStates and record this message's id as the reply target.
                                // They differ only in the draft's format. They write the
                                // file-level maps, not the input parameter.
                                DropdownMenuItem({ Text(StringsZh.REPLY) }, { displayGroupActions.remove(chatId); inputStates[chatId] = "[回复${item.optString("senderName")}]${item.optString("text")}"; replyTargetIds[chatId] = item.optString("id") }, leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Reply, null) })
                                DropdownMenuItem({ Text(StringsZh.QUOTE) }, { displayGroupActions.remove(chatId); inputStates[chatId] = "> ${item.optString("senderName")}: ${item.optString("text")}"; replyTargetIds[chatId] = item.optString("id") }, leadingIcon = { Icon(Icons.Outlined.ChatBubbleOutline, null) })
                                // Copy puts only the message's text on the clipboard, labelled
                                // "synonix".
                                DropdownMenuItem({ Text(StringsZh.COPY) }, { displayGroupActions.remove(chatId); (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("synonix", item.optString("text"))) }, leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) })
                            }
                        }
                    }
                }
            }
        }
        // Editing needs no request running and a user that accountIsReadOnly does not flag. The
        // placeholder text switches to match.
        val value = input.value; val editable = !busy.value && !accountIsReadOnly(userId)
        // Input longer than 4000 characters is ignored; every accepted edit gets a new request id.
        OutlinedTextField(value, onValueChange = { if (it.length <= 4000) { input.value = it; requestId.value = UUID.randomUUID().toString() } }, Modifier.fillMaxWidth().padding(top = 8.dp), enabled = editable, placeholder = { Text(if (accountIsReadOnly(userId)) "只读模式，无法发送消息" else "输入群聊消息") }, trailingIcon = { groupChatDetailSendButton(userId, input, scope, group, messages, requestId, busy, error) }, maxLines = 4, shape = RoundedCornerShape(24.dp))
        // The tool bar sits below the input field and receives the same group, user, chat id and
        // back callback.
        GroupChatTools(group, userId, chatId, Modifier.padding(top = 6.dp), onBack)
    }
}

/**
 * The create button's work: loads the friends that can be picked, leaving out blocked ones, then
 * opens the create dialog with no one picked and no name.
 */
private suspend fun openCreateGroupDialog(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    token: MutableState<String>,
    friends: MutableState<List<Pair<String, String>>>,
    picked: MutableState<Set<String>>,
    groupName: MutableState<String>,
    createOpen: MutableState<Boolean>
) {
    // busy stays true for the whole load, which keeps the create button disabled and the progress
    // bar visible. It is reset at the end whether the load succeeded or failed, because
    // runCatching captures the exception.
    busy.value = true
    err.value = ""
    // A response without a contacts array gives null, so the range is 0 until 0. The friend list
    // is then empty, and the dialog still opens.
    runCatching { liveApiRequest("contacts", token.value).optJSONArray("contacts") }
        .onSuccess { arr ->
            friends.value = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }.filter { !it.optBoolean("blocked") }
                .map { Pair(it.getString("account"), it.optString("nickname", it.getString("account"))) }
            // The picks and the name are reset only on success, before the dialog opens, so each
            // opening starts empty.
            picked.value = emptySet()
            groupName.value = ""
            createOpen.value = true
        }
        .onFailure { err.value = it.message ?: "好友加载失败" }
    busy.value = false
}

/** One group in the list: name, member count and last message; a tap opens the group. */
@Composable
private fun GroupChatsRowItem(row: GroupRow, selected: MutableState<GroupRow?>) {
    // Tapping a row writes selected. The row itself opens nothing.
    Surface(onClick = { selected.value = row }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(12.dp)) {
            Text("${row.name}（${row.count}）", style = MaterialTheme.typography.titleMedium, maxLines = 1)
            // A blank preview shows a no-messages placeholder. Both lines are cut to one line.
            Text(row.preview.ifBlank { "暂无消息" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

/** Cancel closes the create dialog, and leaves the screen when it was opened to create. */
private fun cancelCreateGroup(leaveOnCancel: Boolean, onLeave: () -> Unit, createOpen: MutableState<Boolean>) {
    // There is no busy check here; the cancel button's enabled flag covers that case.
    writeCreateOpen(createOpen, false)
    if (leaveOnCancel) onLeave()
}

/** The labels of the detail page's message menu. */
private object StringsZh {
    const val REPLY = "回复"
    const val QUOTE = "引用"
    const val COPY = "复制"

    /**
     * Builds the back icon's description by putting "返回" before the target.
     */
    fun returnTo(target: String) = "返回$target"
}

/** The message's text. */
@Composable
private fun ChatMessageText(item: JSONObject) {
    // optString gives an empty string when text is missing, so the bubble is then blank.
    Text(item.optString("text"))
}

/** Names the replied-to sender, or says the message is not loaded. */
private fun groupChatDescription(sender: String): String = sender.ifBlank { "未加载的消息" }

/** Per chat: the message whose menu is open, the prefilled draft and the reply target. */
private val displayGroupActions = mutableStateMapOf<String, String>()
/**
 * These maps live at file level, so they outlive any one composable. Entries stay until removed
 * and are shared by every page showing the same chatId. Being snapshot maps, writes recompose the
 * composables that read them.
 */
private val inputStates = mutableStateMapOf<String, String>()
private val replyTargetIds = mutableStateMapOf<String, String>()
