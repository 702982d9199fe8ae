package com.synonix.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.synonix.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun groupChatDetailSendButton(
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
    // The lambda reads input.value only when clicked, so typing does not need to rebuild it.
    val onClick = remember(input, scope, me, row, messages, sentText) {
        {
            // Trimmed at click time, so the coroutine sends the text as it was then, even if the
            // input changes before the send runs.
            val text = input.value.trim()
            scope.launch {
                sendGroupChatMessage(messages, me, row, text, sentText, input, sending, error)
            }
        }
    }
    // Color.Unspecified keeps the drawable's own colours instead of tinting it.
    IconButton(onClick = onClick, enabled = enabled) { Icon(painterResource(R.drawable.ic_tg24_send_origami_boat), contentDescription = "发送", tint = Color.Unspecified, modifier = Modifier.size(32.dp)) }
}

/**
 * Formats an ISO instant as local hours and minutes in the device zone. Unparseable input yields
 * an empty string instead of throwing.
 */
internal fun groupMessageTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
}.getOrDefault("")

/**
 * Branch order matters. A full count wins, then any positive count, even when receipts are hidden.
 * Missing counts read as 0, and a missing readReceiptAvailable counts as true. For example, 5 of 5
 * gives "全部已读", 3 of 5 gives "3人已读", and no counts at all gives "服务器已保存".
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

private fun setDetailError(state: MutableState<String>, value: String) {
    state.value = value
}
