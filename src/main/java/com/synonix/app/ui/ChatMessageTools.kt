/*
 * Caches raw JSON message facts by id and renders chat-message extras for row objects that are
 * read only through reflection. rememberChatMessageFacts fills ChatMessageFacts.rows, and
 * messageFacts, quoteFromRow, ChatMessageMetadata and QuotedMessageCard look rows up there by the
 * string their getId getter returns. Getters are called by name through rowString, so a row type
 * lacking one simply yields "" for it. Receipt labels combine valid stamps from the cached facts
 * with markers found in the row's time text.
 */
package com.synonix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.json.JSONObject

/** Stores the latest facts per message id; replaced only when the content changed, and the cache
 * is cleared once it grows past 3000 rows. */
internal fun rememberChatMessageFacts(message: JSONObject) {
    val id = message.optString("id")
    // A blank id is never cached, because every lookup is keyed by id.
    if (id.isBlank()) return
    if (ChatMessageFacts.rows.size > 3000) ChatMessageFacts.rows.clear()
    if (ChatMessageFacts.rows[id]?.toString() != message.toString()) ChatMessageFacts.rows[id] = message
}

/**
 * Calls a public no-argument method by name; a missing method, a thrown exception or a null result
 * all give "".
 */
fun rowString(row: Any, method: String): String =
    runCatching { row.javaClass.getMethod(method).invoke(row)?.toString().orEmpty() }.getOrDefault("")

/**
 * Returns null when nothing has been cached for the row's id.
 */
fun messageFacts(row: Any): JSONObject? = ChatMessageFacts.rows[rowString(row, "getId")]

/**
 * The sender prefers the cached senderNickname over the row's getSender, attachment rows show a
 * placeholder instead of their text, and text is cut to 1000 characters.
 */
internal fun quoteFromRow(row: Any): ChatQuote = ChatQuote(
    id = rowString(row, "getId"),
    sender = shortChatNickname(messageFacts(row)?.optString("senderNickname").orEmpty()
        .ifBlank { rowString(row, "getSender") }),
    text = if (rowString(row, "getAttachmentId").isNotBlank()) "[附件]" else rowString(row, "getText").take(1000),
)

@Composable fun ChatMessageMetadata(row: Any) {
    val facts = messageFacts(row)
    // Keeps the text before " ·", so "12:30 · 已读" becomes "12:30".
    val wall = rowString(row, "getTime").substringBefore(" ·").trim()
    val isAttachment = rowString(row, "getAttachmentId").isNotBlank()
    // && binds tighter than ||, so the time-text marker still applies when facts is null; read is
    // tested first, so a message with both readAt and deliveredAt shows as read. Every branch uses
    // the same color.
    val (state, stateColor) = when {
        facts != null && validReceiptStamp(facts, "readAt").isNotBlank() || rowString(row, "getTime").contains("已读") ->
            "已读" to MaterialTheme.colorScheme.onSurfaceVariant
        facts != null && validReceiptStamp(facts, "deliveredAt").isNotBlank() || rowString(row, "getTime").contains("送达") ->
            "送达" to MaterialTheme.colorScheme.onSurfaceVariant
        rowString(row, "getTime").contains("保存") -> "服务器保存" to MaterialTheme.colorScheme.onSurfaceVariant
        else -> "" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Scrolls horizontally so the metadata stays on a single line.
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only attachment rows get an expiry label, and unrecognized modes get none.
        val expiry = if (!isAttachment) "" else when (attachmentExpiryMode(rowString(row, "getAttachmentId"))) {
            "10s" -> "10秒"
            "15s" -> "15秒"
            "1m" -> "60秒"
            "view-once" -> "仅可查看一次"
            else -> ""
        }
        // Downloads count as allowed unless getAllowDownload exists and returns exactly false.
        val download = if (isAttachment && runCatching { row.javaClass.getMethod("getAllowDownload").invoke(row) == false }.getOrDefault(false)) "禁止传播"
            else ""
        // Blank parts are dropped, so the row only ever shows labels that have text.
        listOf(wall, state, expiry, download).filterNot(String::isBlank).forEach {
            Text(it, color = stateColor, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable fun QuotedMessageCard(row: Any) {
    // No card is drawn unless the cached facts carry a replyTo snapshot.
    val snapshot = messageFacts(row)?.optJSONObject("replyTo") ?: return
    val rowKey = rowString(row, "getId")
    // Keying remember on the row id resets the dialog flag when this composable is reused for
    // another message.
    var show by remember(rowKey) { mutableStateOf(false) }
    Surface(
        onClick = { show = true },
        modifier = Modifier
            .widthIn(max = 260.dp)
            .padding(bottom = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Column(Modifier.padding(10.dp)) {
            // Falls back to the sender field when senderNickname is absent.
            Text(shortChatNickname(snapshot.optString("senderNickname", snapshot.optString("sender"))), style = MaterialTheme.typography.labelSmall)
            // The preview is limited to two lines with an ellipsis, and the dialog below shows the
            // full content.
            Text(snapshot.optString("content", "[附件]"), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
    if (show) AlertDialog(
        onDismissRequest = { show = false },
        confirmButton = { TextButton({ show = false }) { Text("关闭") } },
        title = { Text("原消息") },
        text = { Text(snapshot.optString("content", "[附件]")) },
    )
}

/**
 * Returns the stamp only if it is present, not JSON null and parses as an ISO-8601 instant; any
 * other value gives "". homeMessagePreview relies on this, so malformed stamps count as absent.
 */
fun validReceiptStamp(message: JSONObject, key: String): String {
  if (message.isNull(key)) return ""
  val value = message.optString(key)
  // A stamp that passes the check is returned unchanged rather than normalized.
  return if (runCatching { Instant.parse(value) }.isSuccess) value else ""
}
