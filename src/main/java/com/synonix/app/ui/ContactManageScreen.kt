package com.synonix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synonix.app.data.ClientState
import com.synonix.app.data.ContactState
import com.synonix.app.data.PrefsRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Managing one contact (the contact_manage route): the contact page ChatContactSettings, whose
 * card leads to the full card and whose 编辑 button opens the editor for remark, group, 特别关注,
 * blocking until a time, and moving the chat to 最近删除 and back.
 */
@Composable
fun ContactManageScreen(repository: PrefsRepository, account: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val token = repository.token.collectAsState("")
    val contacts by ClientState.contacts.collectAsState()
    val saved = contacts.firstOrNull { it.account.equals(account, ignoreCase = true) }
    val name = saved?.title ?: account
    val preview = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    when {
        editing.value && saved != null -> ContactEditor(saved, contacts, token) { editing.value = false }
        preview.value -> CompleteContactCardPage(account, name, token.value) { preview.value = false }
        else -> ChatContactSettings(
            contact = account,
            displayName = name,
            token = token.value,
            onBack = onBack,
            onPreview = { preview.value = true },
            onDeleted = {
                scope.launch { runCatching { ClientState.refresh(token.value) } }
                onBack()
            },
            memberCards = {
                Column {
                    CompleteContactCard(account, name, token.value) { preview.value = true }
                    if (saved != null) TextButton(onClick = { editing.value = true }, content = ContactsLambdas.editButton)
                }
            },
        )
    }
}

@Composable
private fun ContactEditor(saved: ContactState, contacts: List<ContactState>, token: State<String>, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val remark = remember(saved.account) { mutableStateOf(saved.remark) }
    val group = remember(saved.account) { mutableStateOf(saved.group) }
    val starred = remember(saved.account) { mutableStateOf(saved.starred) }
    val blocked = remember(saved.account) { mutableStateOf(saved.blocked) }
    val until = remember(saved.account) { mutableLongStateOf(saved.blockedUntil) }
    val dirty = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val newGroupOpen = remember { mutableStateOf(false) }
    val newGroup = remember { mutableStateOf("") }
    val archived = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(token.value) { runCatching { loadArchive(token, archived) } }
    val groups = (contacts.map { it.group } + group.value).filter { it.isNotBlank() }.distinct().sorted()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ContactsLambdas.backToCardIcon)
                Text(saved.title, style = MaterialTheme.typography.titleLarge)
            }
            OutlinedTextField(remark.value, { remark.value = it; dirty.value = true }, Modifier.fillMaxWidth(), label = ContactsLambdas.remarkLabel, singleLine = true)
            Text("联系人分组", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = group.value.isBlank(), onClick = { group.value = ""; dirty.value = true }, label = { Text("未分组") })
                groups.forEach { item -> FilterChip(selected = group.value == item, onClick = { group.value = item; dirty.value = true }, label = { Text(item) }) }
                TextButton(onClick = { newGroup.value = ""; newGroupOpen.value = true }, content = ContactsLambdas.newGroupButton)
            }
            SettingsToggle("特别关注", starred.value, !busy.value) { next ->
                val previous = starred.value
                starred.value = next
                busy.value = true
                scope.launch { saveStarred(saved, next, previous, token, status, starred, busy) }
            }
            SettingsToggle("拉黑联系人", blocked.value, !busy.value) { blocked.value = it; dirty.value = true }
            val now = System.currentTimeMillis()
            Text(if (until.longValue > now) "限时拉黑至 ${DateFormat.getDateTimeInstance().format(Date(until.longValue))}" else "未限时拉黑", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("1 天" to 86_400_000L, "7 天" to 604_800_000L, "解除" to 0L).forEach { (label, span) ->
                    OutlinedButton(onClick = { until.longValue = if (span == 0L) 0L else now + span; dirty.value = true }) { Text(if (span == 0L) label else "拉黑 $label") }
                }
            }
            Button(
                onClick = {
                    busy.value = true
                    scope.launch { saveContact(saved, token, remark, group, starred, blocked, until, dirty, status, busy) }
                },
                enabled = dirty.value && !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("保存") }
            OutlinedButton(
                onClick = { scope.launch { archiveConversation(token, saved.account, status); runCatching { loadArchive(token, archived) } } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("移入最近删除") }
            if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            if (archived.value.isNotEmpty()) Text("最近删除", style = MaterialTheme.typography.titleSmall)
            archived.value.forEach { conversation ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(conversation.optString("name").ifBlank { conversation.optJSONArray("participants")?.join("、")?.replace("\"", "").orEmpty() }, Modifier.weight(1f))
                    TextButton(onClick = { scope.launch { restoreArchived(conversation, token, archived, status) } }) { Text("恢复") }
                }
            }
        }
    }
    if (newGroupOpen.value) {
        AlertDialog(
            onDismissRequest = { newGroupOpen.value = false },
            title = ContactsLambdas.newGroupTitle,
            text = { OutlinedTextField(newGroup.value, { newGroup.value = it }, label = ContactsLambdas.groupNameLabel, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = { group.value = newGroup.value.trim(); dirty.value = true; newGroupOpen.value = false },
                    enabled = newGroup.value.isNotBlank(),
                    content = ContactsLambdas.createAndSelectLabel,
                )
            },
            dismissButton = { TextButton(onClick = { newGroupOpen.value = false }, content = ContactsLambdas.cancelSecondaryButton) },
        )
    }
}
