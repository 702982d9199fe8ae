package com.synonix.app.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID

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
    // State keyed on row.id resets when another group opens. Error and the emoji toggle are not
    // keyed and carry over.
    val meta = remember(row.id) { mutableStateOf<JSONObject?>(null) }
    val latest = remember(row.id) { mutableStateOf(0L) }
    val rows = remember(row.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val draft = rememberSaveable(row.id) { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    val lastRead = remember(row.id) { mutableStateOf("") }
    val uuid = remember(row.id) { mutableStateOf(UUID.randomUUID().toString()) }
    val avatar = remember(row.id) { mutableStateOf<Bitmap?>(null) }

    // Polls settings and messages every three seconds and reports the newest message from others as read.
    LaunchedEffect(row.id) {
        while (true) {
            runCatching {
                // A failed settings fetch is swallowed and meta keeps its previous value. Until a
                // fetch succeeds, read receipts default to true.
                val settings = liveApiFreshRequest("group-settings?conversationId=${URLEncoder.encode(row.id, "UTF-8")}", token).optJSONObject("settings")
                if (settings != null) meta.value = settings
            }
            refreshGroupChatDetail(row, token, rows, error)
            // The key joins the newest other-sender message id with the receipt setting, for
            // example "m42|true". A receipt is re-sent when either part changes, even if no new
            // message has arrived.
            val key = "${rows.value.lastOrNull { it.optString("sender") != account }?.optString("id").orEmpty()}|${meta.value?.optBoolean("readReceipts", true) ?: true}"
            val last = rows.value.lastOrNull { it.optString("sender") != account }
            // Reports are skipped when no other sender has a message, when nothing changed since
            // the last report, or when the account is read-only.
            if (!last?.optString("id").isNullOrBlank() && key != lastRead.value && !accountIsReadOnly(token)) {
                runCatching {
                    liveApiRequest("messages/read", token, JSONObject().put("conversationId", row.id).put("shareReceipts", meta.value?.optBoolean("readReceipts", true) ?: true))
                    // This runs only after the request succeeds, so a failed read report is
                    // retried on the next poll.
                    lastRead.value = key
                }
            }
            delay(3_000)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        val context = LocalContext.current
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
            error.value.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFB42318), modifier = Modifier.padding(horizontal = 18.dp))
            }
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
                            // The draft is read when the coroutine runs, not when send was tapped.
                            runCatching { sendGroupText(token, account, row, meta.value?.optBoolean("readReceipts", true) ?: true, uuid.value, draft.value, null) }.onSuccess {
                                draft.value = ""
                                // The same uuid is kept across failed sends and replaced only
                                // after a success, so a retry reuses it.
                                uuid.value = UUID.randomUUID().toString()
                            }.onFailure {
                                error.value = it.message ?: "群消息发送失败"
                            }
                            // This runs on both success and failure, so the send button always
                            // leaves its waiting state.
                            wait.value = false
                        }
                    },
                    sending = wait.value
                )
            }
            if (show.value) {
                EmojiPanel {
                    draft.value += it
                    show.value = false
                }
            }
        }
    }
}
