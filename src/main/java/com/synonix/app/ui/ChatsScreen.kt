/*
 * Shows the list of chat conversations built from the repository's message, contact and last-seen
 * flows, with search, a new-chat dialog and a delete confirmation. buildConversations turns the
 * flat message list into one row per contact. ChatsScreen recomputes those rows only when an input
 * changes, then narrows them by the search query. Rows from ConversationItem either open a chat
 * through onOpenChat or set deleteTarget, which shows the confirm dialog. NewChatDialog checks a
 * typed name against the existing contact keys before handing it to onOpenChat.
 */
package com.synonix.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.synonix.app.data.PrefsRepository
import com.synonix.app.model.ChatMessage
import com.synonix.app.model.Contact

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One list row per distinct contact key; the empty key groups messages that have no contact, and
 * unread counts messages newer than the last-seen time.
 */
private data class Conversation(
    val contact: String,
    val displayName: String,
    val online: Boolean,
    val lastMessage: String?,
    val lastTime: Long,
    val unread: Int
)

/**
 * Buckets the age of a timestamp by integer division, so values truncate: a message 90 minutes old
 * gives 5_400_000 / 3_600_000 = 1 hour. A future time gives a negative diff and lands in the first
 * bucket. At seven days or more it falls back to month-day with no year, using a new formatter on
 * each call.
 */
fun relativeTime(time: Long): String {
    val diff = System.currentTimeMillis() - time
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3600_000L -> "${diff / 60_000L}分钟前"
        diff < 86400_000L -> "${diff / 3600_000L}小时前"
        diff < 7L * 86400_000L -> "${diff / 86400_000L}天前"
        else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(time))
    }
}

/**
 * Groups messages by contact key and sorts the groups newest first by their latest message time. A
 * contact missing from the contacts list counts as online. Example: lastSeen 1000 and message
 * times 900, 1200 and 1500 give lastTime 1500 and unread 2.
 */
private fun buildConversations(
    messages: List<ChatMessage>,
    contacts: List<Contact>,
    lastSeen: Long,
): List<Conversation> {
    // If two contacts share a name, associate keeps the later entry's online flag.
    val onlineMap = contacts.associate { it.name to it.online }
    return messages
        .groupBy { it.contact }
        .map { (contact, msgs) ->
            val sorted = msgs.sortedBy { it.time }
            // groupBy never yields an empty group, so last() cannot throw. The sort is stable, so
            // among equal times the message later in input order is taken as last.
            val last = sorted.last()
            // Only the display name is replaced; the key stays empty so onOpenChat and
            // clearConversation still receive the real key.
            val name = contact.ifEmpty { "离线聊天" }
            Conversation(
                contact = contact,
                displayName = name,
                online = if (contact.isEmpty()) true else (onlineMap[contact] ?: true),
                lastMessage = last.text,
                lastTime = last.time,
                unread = sorted.count { it.time > lastSeen },
            )
        }
        .sortedByDescending { it.lastTime }
}

/**
 * Top-level chats screen. All UI state (query, dialog flag, delete target, sync flag) lives here
 * and is lost when the composable leaves the composition.
 */
@Composable
fun ChatsScreen(
    repository: PrefsRepository,
    onOpenChat: (contact: String, displayName: String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Until each flow emits, these start empty or zero, so the empty-state view can show briefly
    // on first load.
    val messages by repository.messages.collectAsStateWithLifecycle(initialValue = emptyList())
    val contacts by repository.contacts.collectAsStateWithLifecycle(initialValue = emptyList())
    val lastSeen by repository.lastSeen.collectAsStateWithLifecycle(initialValue = 0L)
    // Keyed on all three inputs so the grouping and sorting rerun only when messages, contacts or
    // lastSeen change, not on every keystroke in the search field.
    val conversations = remember(messages, contacts, lastSeen) {
        buildConversations(messages, contacts, lastSeen)
    }

    // Simulated sync indicator
    var syncing by remember { mutableStateOf(true) }
    // Keyed on Unit, so this runs once per entry into the composition; leaving the screen before
    // 1800 ms cancels it along with the delay.
    LaunchedEffect(Unit) {
        delay(1800)
        syncing = false
    }

    var query by remember { mutableStateOf("") }
    var showNewChatDialog by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<Conversation?>(null) }

    // The query is trimmed and matched case-insensitively against the display name or the last
    // message. Example: " ali " becomes "ali" and matches "Alice". A null lastMessage gives null
    // == true, which is false, so that row only matches by name.
    val filtered = remember(conversations, query) {
        val q = query.trim()
        if (q.isEmpty()) conversations
        else conversations.filter {
            it.displayName.contains(q, ignoreCase = true) ||
                it.lastMessage?.contains(q, ignoreCase = true) == true
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Spacer(modifier = Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Chat",
                    color = scheme.onSurface,
                    fontSize = 45.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 59.sp,
                )
                // weight(1f) gives this text the width left over after the title, and
                // TextAlign.End pushes it to the right edge.
                Text(
                    text = "当前状态：在线",
                    modifier = Modifier.weight(1f),
                    color = scheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 22.sp,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Fades the progress bar out when syncing turns false instead of removing it at once.
            AnimatedVisibility(visible = syncing, enter = fadeIn(), exit = fadeOut()) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = scheme.primary,
                    trackColor = scheme.secondaryContainer,
                    strokeCap = StrokeCap.Round,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "搜索会话") },
                leadingIcon = { Icon(imageVector = Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = scheme.primary,
                    unfocusedBorderColor = scheme.outline,
                    focusedContainerColor = scheme.surfaceContainerLow,
                    unfocusedContainerColor = scheme.surfaceContainerLow,
                ),
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Two empty states are kept apart: no conversations at all versus conversations that
            // exist but none match the query.
            if (conversations.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Rounded.Forum,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = scheme.outline,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "暂无会话",
                            color = scheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "点击右下角按钮新建会话，或前往「联系人」添加联系人",
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else if (filtered.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "未找到匹配的会话",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys come from groupBy, so each contact key appears once and the LazyColumn
                    // keys never collide; the empty key is a valid key too.
                    items(filtered, key = { it.contact }) { conv ->
                        ConversationItem(
                            conversation = conv,
                            onClick = { onOpenChat(conv.contact, conv.displayName) },
                            onDelete = { deleteTarget = conv },
                        )
                    }
                    // A zero-size item; spacedBy still adds one more 12.dp gap after the last real
                    // row.
                    item { Box(modifier = Modifier) }
                }
            }
        }

        // Floating Action Button for new chats
        FloatingActionButton(
            onClick = { showNewChatDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            shape = CircleShape,
            containerColor = scheme.primary,
            contentColor = scheme.onPrimary,
        ) {
            Icon(
                imageVector = Icons.Rounded.Forum,
                contentDescription = "新建会话",
            )
        }

        // The snackbar sits at the bottom of this Box, so it takes no pointer events or space
        // from the list, the search field and the button.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // The empty offline key is dropped from existingNames, so the duplicate check only covers
    // named contacts. The confirmed name serves as both contact key and display name.
    if (showNewChatDialog) {
        NewChatDialog(
            onDismiss = { showNewChatDialog = false },
            existingNames = conversations.map { it.contact }.filter { it.isNotEmpty() }.toSet(),
            onConfirm = { contactName ->
                showNewChatDialog = false
                onOpenChat(contactName, contactName)
            },
        )
    }

    // The captured target outlives the reset of deleteTarget, so the coroutine below still knows
    // which contact to clear.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTarget = null
                        scope.launch {
                            // Clearing deleteTarget first closes the dialog before the deletion
                            // runs. The snackbar appears only after clearConversation returns,
                            // and leaving the screen cancels the scope.
                            repository.clearConversation(target.contact)
                            // showSnackbar suspends until the snackbar is dismissed or times out.
                            snackbarHostState.showSnackbar("已删除会话")
                        }
                    },
                ) {
                    Text(text = "删除", color = scheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(text = "取消") }
            },
            title = { Text(text = "删除会话") },
            text = {
                Text(
                    text = "将删除与「${target.displayName}」的会话及全部本地消息，且无法恢复。" +
                        "确定删除吗？",
                )
            },
        )
    }
}

/**
 * One conversation row. The same interactionSource drives both the ripple and the press scale, so
 * they track the same press.
 */
@Composable
private fun ConversationItem(
    conversation: Conversation,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks the row to 98% while pressed as press feedback.
    val scale = if (pressed) 0.98f else 1f

    // The whole column is clickable, but the delete IconButton handles its own clicks, so tapping
    // it sets the delete target without opening the chat.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = conversation.displayName,
                modifier = Modifier.weight(1f),
                color = scheme.onSurface,
                fontSize = 28.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 37.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = if (conversation.online) "在线" else "离线",
                color = if (conversation.online) scheme.primary else scheme.onSurfaceVariant,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
            Spacer(modifier = Modifier.width(4.dp))
            IconButton(onClick = onDelete, modifier = Modifier.size(36.dp)) {
                Icon(
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = "删除会话",
                    modifier = Modifier.size(20.dp),
                    tint = scheme.onSurfaceVariant,
                )
            }
        }

        Spacer(modifier = Modifier.height(2.dp))

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // A null last message shows as blank text.
            Text(
                text = conversation.lastMessage ?: "",
                modifier = Modifier.weight(1f),
                color = scheme.onSurfaceVariant,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Evaluated only during composition, so the relative time refreshes only when the row
            // recomposes, not as time passes.
            Text(
                text = relativeTime(conversation.lastTime),
                color = scheme.onSurfaceVariant,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(thickness = 1.dp, color = scheme.outlineVariant)
    }
}

/**
 * Dialog for starting a chat by name. Its name and error state are remembered inside it, so they
 * reset each time ChatsScreen removes and re-adds the dialog.
 */
@Composable
private fun NewChatDialog(
    onDismiss: () -> Unit,
    existingNames: Set<String>,
    onConfirm: (String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    var name by remember { mutableStateOf("") }
    // Null means no error; any non-null message flags the field and fills its supporting text, and
    // typing clears it.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val trimmed = name.trim()
                when {
                    // Checks run in order and the first failure wins. Example: " a/b " trims to
                    // "a/b" and gets the slash error. The duplicate check is exact and
                    // case-sensitive.
                    trimmed.isEmpty() -> error = "请输入会话名称"
                    trimmed.contains("/") -> error = "名称不能包含 / 字符"
                    trimmed in existingNames -> error = "已存在与「$trimmed」的会话"
                    else -> {
                        // onConfirm runs first, so the chat opens with the trimmed name; onDismiss
                        // then sets the dialog flag off.
                        onConfirm(trimmed)
                        onDismiss()
                    }
                }
            }) { Text(text = "确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "取消") }
        },
        title = { Text(text = "新建会话") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "会话名称") },
                isError = error != null,
                // Supporting text only takes space while there is an error
                supportingText = error?.let { message ->
                    @Composable { Text(text = message) }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = scheme.primary,
                    unfocusedBorderColor = scheme.outline,
                    focusedLabelColor = scheme.primary,
                ),
            )
        },
    )
}
