package com.synonix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One group message inside its bubble: the sender for others' messages, the text or the
 * attachment, and the time; own messages add the read count while read receipts are on.
 */
@Composable
internal fun GroupChatBubbleContent(message: JSONObject, account: String, token: String, mine: Boolean, meta: MutableState<JSONObject?>) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        if (!mine) Text(shortChatNickname(message.optString("senderNickname").ifBlank { message.optString("sender") }), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        if (message.optString("type") == "attachment") GroupAttachmentMessage(message, account, token)
        else Text(localizedPlainText(message.optString("plainText")))
        val time = groupMessageTime(message.optString("createdAt"))
        val receipts = mine && meta.value?.optBoolean("readReceipts", true) != false
        Text(if (receipts) "$time · ${groupReadStatus(message)}" else time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
