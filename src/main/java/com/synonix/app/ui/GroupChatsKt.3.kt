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
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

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
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp)
    ) {
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            // Rotating the down arrow by 90 degrees makes it point left, as a back arrow.
            IconButton(onBack) { Icon(Icons.Outlined.KeyboardArrowDown, StringsZh.returnTo("群聊摘要"), Modifier.rotate(90f)) }
            Column(Modifier.weight(1f)) {
                Text("${group.name}（${group.count}）", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val stats = onlineStats.value
                // optInt gives 0 when "onlineCount" is absent, so an object without it shows "0
                // 人在线".
                Text(if (stats == null) "在线人数暂不可用" else "${stats.optInt("onlineCount")} 人在线", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The list is reversed and laid out bottom-up, so index 0 is the newest message and it
            // sits at the bottom of the screen.
            LazyColumn(Modifier.fillMaxSize(), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(8.dp)) { val items = messages.value.reversed()
                // Every message needs an "id": getString throws when it is missing, and LazyColumn
                // needs each key to be unique.
                items(items, key = { it.getString("id") }) { item -> val index = items.indexOf(item)
                    val context = LocalContext.current
                    // In the reversed list, index - 1 is the next newer message, and it is null
                    // for the newest one.
                    val prev = items.getOrNull(index - 1)
                    // The sender name is hidden when prev has the same senderId and the createdAt
                    // difference is under 300,000 ms (five minutes).
                    val sameAuthor = prev != null && prev.optString("senderId") == item.optString("senderId") &&
                        item.optLong("createdAt") - prev.optLong("createdAt") < 300_000L
                    val mine = item.optString("senderId") == userId
                    val targetId = item.optString("replyToMessageId")
                    // The reply target is looked up only among the loaded messages. If it is not
                    // loaded, groupChatDescription gets an empty string.
                    val targetSender = if (targetId.isBlank()) "" else items.find { message -> message.optString("id") == targetId }?.optString("senderName").orEmpty()
                    Column {
                        // A blank senderName is shown as "我".
                        if (!sameAuthor) Text(item.optString("senderName").ifBlank { "我" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        if (targetId.isNotBlank()) Text("回复 ${groupChatDescription(targetSender)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Box {
                            Surface(color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { displayGroupActions[chatId] = item.optString("id") }), contentColor = MaterialTheme.colorScheme.onSurface) { Column(Modifier.padding(10.dp)) { ChatMessageText(item) } }
                            // displayGroupActions holds at most one message id per chat, so only
                            // one menu per chat is open at a time. Removing the entry closes it.
                            DropdownMenu(expanded = displayGroupActions[chatId] == item.optString("id"), onDismissRequest = { displayGroupActions.remove(chatId) }) {
                                // Reply and quote both prefill the draft and record the target id.
                                // They differ only in the prefix written into the text.
                                DropdownMenuItem({ Text(StringsZh.REPLY) }, { displayGroupActions.remove(chatId); inputStates[chatId] = "[回复${item.optString("senderName")}]${item.optString("text")}"; replyTargetIds[chatId] = item.optString("id") }, leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Reply, null) })
                                DropdownMenuItem({ Text(StringsZh.QUOTE) }, { displayGroupActions.remove(chatId); inputStates[chatId] = "> ${item.optString("senderName")}: ${item.optString("text")}"; replyTargetIds[chatId] = item.optString("id") }, leadingIcon = { Icon(Icons.Outlined.ChatBubbleOutline, null) })
                                // Only the "text" field is copied, not the sender or the reply
                                // target.
                                DropdownMenuItem({ Text(StringsZh.COPY) }, { displayGroupActions.remove(chatId); (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("synonix", item.optString("text"))) }, leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) })
                            }
                        }
                    }
                }
            }
        }
        // Editing stays off while a send is busy or while the account is read-only.
        val value = input.value; val editable = !busy.value && !accountIsReadOnly(userId)
        // Input longer than 4000 characters is ignored; every accepted edit gets a new request id.
        OutlinedTextField(value, onValueChange = { if (it.length <= 4000) { input.value = it; requestId.value = UUID.randomUUID().toString() } }, Modifier.fillMaxWidth().padding(top = 8.dp), enabled = editable, placeholder = { Text(if (accountIsReadOnly(userId)) "只读模式，无法发送消息" else "输入群聊消息") }, trailingIcon = { trailingActions(userId, input, scope, group, requestId, messages, busy, error) }, maxLines = 4, shape = RoundedCornerShape(24.dp))
        GroupChatTools(group, userId, chatId, Modifier.padding(top = 6.dp), onBack)
    }
}
