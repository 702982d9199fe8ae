/*
 * Renders one message row of a lazy list, chosen by index, as a sender label, then a text bubble
 * or attachment preview, then a local time and, for the account's own messages, a status. Every
 * field is read from the message JSON with opt calls, so missing keys fall back to defaults
 * instead of throwing, except the attachment id. The scope, busy flag and error state are only
 * passed on to the attachment open action.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

internal class SecureMessageItem(
    private val items: List<SecureDisplayMessage>,
    private val account: String,
    private val token: String,
    private val name: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val error: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val msg = items[index]
        val j = msg.json
        // A message is the user's own when its sender equals the signed-in account; this drives
        // both the label fallback and the status text.
        val mine = j.optString("sender") == account
        Column(Modifier.widthIn(max = 300.dp)) {
            // Label priority: the message's senderNickname, else for own messages the profile
            // nickname or the account id, else the conversation name, all passed through
            // shortChatNickname.
            Text(shortChatNickname(j.optString("senderNickname").ifBlank { if (mine) ProfileCardMemory.nickname.ifBlank { account } else name }), style=MaterialTheme.typography.labelSmall, color=MaterialTheme.colorScheme.onSurfaceVariant)
            val attachment = j.optJSONObject("attachment")
            if (attachment==null) Surface(shape=RoundedCornerShape(16.dp), color=MaterialTheme.colorScheme.surfaceContainerHigh) { SecureMessageContent(msg) } else {
                // The same open action is passed for both callbacks.
                val open = SecureOpenAttachment(scope,busy,attachment,context,account,token,error)
                // getString throws when the attachment lacks an id; version defaults to 2, storage
                // to "nas", and download stays allowed unless allowDownload is false.
                SecureAttachmentPreview(account,token,attachment.getString("id"),attachment.optInt("version",2),attachment.optString("storage","nas"),j.optString("createdAt"),attachment.optBoolean("allowDownload",true),busy.value,
                    open, open)
            }
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(top=4.dp), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) {
                // A missing or non-ISO createdAt makes Instant.parse throw, so the time shows as
                // empty rather than crashing; a valid instant is shown as HH:mm in the device
                // zone.
                val time = runCatching{Instant.parse(j.optString("createdAt")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))}.getOrDefault("")
                Text(time, style=MaterialTheme.typography.labelSmall)
                // Read wins over delivered; with no valid stamp the status only says the server
                // has stored the message.
                if(mine) Text(if(validReceiptStamp(j,"readAt").isNotBlank()) "已读"
                    else if(validReceiptStamp(j,"deliveredAt").isNotBlank()) "送达"
                    else "服务器保存", style=MaterialTheme.typography.labelSmall)
            }
            HorizontalDivider(Modifier.padding(top=8.dp), thickness=0.5.dp, color=MaterialTheme.colorScheme.outlineVariant.copy(alpha=.35f))
        }
    }
}
