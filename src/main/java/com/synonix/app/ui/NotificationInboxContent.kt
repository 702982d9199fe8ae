package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The inside of one inbox row: title with an unread mark, two lines of the text, the time, and the
 * sender, whose name opens the sender menu. The row needs nothing of the session token it is given.
 */
internal fun NotificationInboxContent(
    item: InboxMessage,
    token: String,
    senderError: MutableState<String>,
    senderMenu: MutableState<InboxMessage?>,
): @Composable () -> Unit = {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (item.readAt.isBlank()) Badge()
            Text(item.title, style = MaterialTheme.typography.titleSmall, fontWeight = if (item.readAt.isBlank()) FontWeight.Bold else FontWeight.Normal)
        }
        Text(item.content, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.createdAt.replace('T', ' ').take(16), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (item.senderAccount.isNotBlank()) TextButton(onClick = OpenSenderMenu(item, senderError, senderMenu)) { Text(item.senderName.ifBlank { item.senderAccount }) }
        }
    }
}
