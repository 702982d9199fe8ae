/*
 * Lists the stored messages for one contact as bubbles and appends new ones. The repository's
 * messages flow is filtered to the contact and sorted by time; sending builds a ChatMessage and
 * appends it in a coroutine, and the bubble appears when the flow emits again. An effect records
 * the last-seen time.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.data.PrefsRepository
import com.synonix.app.model.ChatMessage
import kotlinx.coroutines.launch

/**
 * The local chat with one contact over the repository's stored messages (an empty contact is the
 * offline chat). Opening it marks everything seen, which clears the chat list's unread count.
 */
@Composable
fun ChatDetailScreen(repository: PrefsRepository, contact: String, displayName: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The list is empty until the repository's flow first emits.
    val messages by repository.messages.collectAsStateWithLifecycle(initialValue = emptyList())
    // Recomputed only when the message list or contact changes; sortedBy is stable, so messages
    // with equal times keep their stored order.
    val shown = remember(messages, contact) { messages.filter { it.contact == contact }.sortedBy { it.time } }
    var draft by remember { mutableStateOf("") }
    // Keyed on the count, so it runs on opening and again whenever a message is added, including
    // one's own sends.
    LaunchedEffect(shown.size) { repository.setLastSeen(System.currentTimeMillis()) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Text(displayName, style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(shown, key = { it.id }) { message ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.fromMe) Arrangement.End else Arrangement.Start) {
                    Surface(shape = RoundedCornerShape(14.dp), color = if (message.fromMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh) {
                        Column(Modifier.padding(10.dp)) {
                            Text(message.text)
                            Text(relativeTime(message.time), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("输入消息") })
            Button({
                // The button is enabled only for non-blank drafts, so the trimmed text is never
                // empty.
                val text = draft.trim()
                val now = System.currentTimeMillis()
                // Cleared before the launch, so the field empties at once; the text is already
                // captured.
                draft = ""
                // now is read once and passed in two places; the append runs in the screen's
                // scope.
                scope.launch { repository.appendMessage(ChatMessage(now, text, now, true, contact)) }
            }, Modifier.padding(start = 8.dp), enabled = draft.isNotBlank()) { Text("发送") }
        }
    }
}
