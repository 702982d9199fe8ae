/*
 * Shows and edits per-contact chat settings, and derives the per-contact chat-background file
 * name. ChatContactSettings loads contact info and conversation settings from the server into
 * Compose state. Its toggles call saveContact or savePrivacy, which launch requests on the
 * screen's coroutine scope. A shared busy flag disables the controls while a request runs, and a
 * shared error string collects failure messages. Read-receipt choices are also cached in
 * SharedPreferences so the switch has a value before the server answers.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/**
 * Builds the name from the first 12 bytes of the contact's SHA-256 digest, each written as two
 * lowercase hex digits, so every name holds 24 hex characters. The same contact always maps to the
 * same file. For a Byte, "%02x" prints the unsigned value, so -1 becomes "ff" rather than a
 * negative number.
 */
fun chatBackgroundFile(context: Context, contact: String): File {
    val digest = MessageDigest.getInstance("SHA-256").digest(contact.toByteArray(Charsets.UTF_8))
    val name = digest.take(12).joinToString("") { byte -> "%02x".format(byte) }
    return File(context.filesDir, "chat-background-$name.jpg")
}

/**
 * Renders the settings list for one contact, or the caller's memberCards in place of the contact
 * card. The busy, error, dialog and receipt states are shared with the helpers below, which read
 * and write them directly.
 */
@Composable
fun ChatContactSettings(
    contact: String,
    displayName: String,
    token: String,
    onBack: () -> Unit,
    onPreview: () -> Unit,
    onDeleted: () -> Unit,
    memberCards: (@Composable () -> Unit)? = null
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Private preferences file that holds the cached read-receipt flags, one key per contact.
    val preferences = context.getSharedPreferences("synonix_category_settings", android.content.Context.MODE_PRIVATE)
    // Keyed by contact, so switching contacts resets info to null and the statistics rows show
    // their loading text again.
    val info = remember(contact) { mutableStateOf<JSONObject?>(null) }
    val starred = remember { mutableStateOf(false) }
    val blocked = remember { mutableStateOf(false) }
    val showOnline = remember { mutableStateOf(true) }
    // Stays false until both requests succeed, and it gates the two privacy toggles.
    val privacyLoaded = remember(contact) { mutableStateOf(false) }
    // Starts from the contact's own key, then the global "read_receipts" key, then false. For
    // example, a new contact with global true and no own key starts as true.
    val receipts = remember { mutableStateOf(preferences.getBoolean("read_receipts_$contact", preferences.getBoolean("read_receipts", false))) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val clearDialog = remember { mutableStateOf(false) }
    val deleteDialog = remember { mutableStateOf(false) }
    val reportDialog = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val reportReceipt = remember { mutableStateOf("") }
    // Used only inside query strings; saveContact sends the raw contact in a JSON body instead.
    val encodedAccount = URLEncoder.encode(contact, "UTF-8")

    // This reruns whenever contact or token changes. If contact-info fails, conversation-settings
    // is never requested, the toggles keep their defaults or cached values, and the privacy ones
    // stay disabled.
    LaunchedEffect(contact, token) {
        runCatching {
            val contactResponse = liveApiRequest("contact-info?account=$encodedAccount", token)
            info.value = contactResponse.optJSONObject("contact")
            starred.value = info.value?.optBoolean("starred") == true
            blocked.value = info.value?.optBoolean("blocked") == true
            // Sent only after contact-info succeeds, because an exception from the first call
            // skips the rest of the block.
            val conversationResponse = liveApiRequest("conversation-settings?account=$encodedAccount", token)
            val conversation = conversationResponse.optJSONObject("settings")
            // A missing settings object or field counts as showing online.
            showOnline.value = conversation?.optBoolean("showOnline", true) ?: true
            // The receipts value is replaced only when the server sends the field; otherwise the
            // cached or default value stays.
            if (conversation?.has("readReceipts") == true) receipts.value = conversation.optBoolean("readReceipts")
            // Writes the value back even when it came from the cache, so the per-contact key
            // exists after the first successful load.
            preferences.edit().putBoolean("read_receipts_$contact", receipts.value).apply()
            privacyLoaded.value = true
        }.onFailure { error.value = it.message ?: "加载失败" }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Button(onClick = onBack, content = ComposableSingletons.ChatContactSettingsLabels.backButtonContent) }
            // A supplied memberCards slot replaces the contact card entirely, and then onPreview
            // is never reached from here.
            item { if (memberCards != null) memberCards() else CompleteContactCard(contact, displayName, token) { onPreview() } }
            item {
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // optLong returns 0 for a missing field, and 0 or less is shown as "no
                        // record". A null info still means loading.
                        val addedAt = info.value?.optLong("addedAt") ?: 0L
                        Text("初见：${if (addedAt > 0) DateFormat.getDateInstance().format(Date(addedAt)) else if (info.value == null) "加载中" else "暂无记录"}", style = MaterialTheme.typography.bodyMedium)
                        // Checks has() before optInt, so a missing field reads as loading and is
                        // never shown as 0 days.
                        val streak = if (info.value?.has("longestChatStreak") == true) "${info.value?.optInt("longestChatStreak")} 天" else "加载中"
                        Text("最长连续聊天：$streak", style = MaterialTheme.typography.bodyMedium)
                        val chatDays = if (info.value?.has("chatDays") == true) "${info.value?.optInt("chatDays")} 天" else "加载中"
                        Text("总聊天：$chatDays", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            item {
                // The switch shows starred.value, which changes only after saveContact succeeds,
                // so a failed save leaves it unchanged.
                SettingsToggle("特别关注", starred.value, !busy.value && info.value != null) { next ->
                    saveContact(scope, starred, blocked, busy, error, token, contact, info, nextStar = next)
                }
            }
            item {
                // Both privacy toggles stay disabled until the server's settings load, because
                // savePrivacy sends both values and would overwrite the other with a default.
                SettingsToggle("在线状态展示（您）", showOnline.value, !busy.value && privacyLoaded.value) { next ->
                    savePrivacy(scope, showOnline, receipts, busy, error, encodedAccount, token, preferences, contact, nextOnline = next)
                }
            }
            item {
                SettingsToggle("已读回执", receipts.value, !busy.value && privacyLoaded.value) { next ->
                    savePrivacy(scope, showOnline, receipts, busy, error, encodedAccount, token, preferences, contact, nextReceipts = next)
                }
            }
            item {
                // Uses the same saveContact call as the starred toggle. Because the request sends
                // both flags, the flag not being changed keeps its current value.
                SettingsToggle("拉黑联系人", blocked.value, !busy.value && info.value != null) { next ->
                    saveContact(scope, starred, blocked, busy, error, token, contact, info, nextBlock = next)
                }
            }
            item(content = ComposableSingletons.ChatContactSettingsLabels.endToEndToggleItem)
            item {
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Column {
                        SettingsLink("更改背景", "完善中，敬请期待", Icons.Rounded.Edit, enabled = false) {
                        }
                        // Both destructive links only open a confirmation dialog; the request
                        // starts from that dialog's confirm button.
                        SettingsLink("清空聊天记录", "仅清空您的这段私聊，保留好友关系", Icons.Rounded.DeleteSweep, enabled = !busy.value) { clearDialog.value = true }
                        SettingsLink("删除联系人", "清除所有聊天记录，彻底断联", Icons.Rounded.Close, enabled = !busy.value) { deleteDialog.value = true }
                        // Clears any old error before the report flow, so a message shown later
                        // comes from this attempt.
                        SettingsLink("向我们举报违法行为", "如果您认为您在聊天中遇到了非法行为", Icons.Rounded.VerifiedUser, enabled = !busy.value) { error.value = ""; reportDialog.value = true }
                    }
                }
            }
            // The error row is added only when there is text. The save helpers clear it at the
            // start of each request.
            if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // reportReceipt is set when the report dialog finishes, and clearing it closes this dialog.
    if (reportReceipt.value.isNotBlank()) {
        AlertDialog(onDismissRequest = { reportReceipt.value = "" }, confirmButton = { TextButton(onClick = { reportReceipt.value = "" }, content = ComposableSingletons.ChatContactSettingsLabels.confirmTextButtonContent) }, title = ComposableSingletons.ChatContactSettingsLabels.reportFeedbackText, text = { Text(reportReceipt.value) })
    }
    // Tapping outside does nothing while busy, so the dialog cannot be dismissed during the
    // request. The dialog state and onBack are handed to clearChatHistory.
    if (clearDialog.value) AlertDialog(onDismissRequest = { if (!busy.value) clearDialog.value = false }, confirmButton = { TextButton(onClick = {
        scope.launch { clearChatHistory(busy, error, token, contact, context, onBack, clearDialog) }
    }, enabled = !busy.value, content = ComposableSingletons.ChatContactSettingsLabels.clearButtonContent) }, dismissButton = { TextButton(onClick = { clearDialog.value = false }, enabled = !busy.value, content = ComposableSingletons.ChatContactSettingsLabels.cancelClearButtonContent) }, title = ComposableSingletons.ChatContactSettingsLabels.clearHistoryTitle, text = ComposableSingletons.ChatContactSettingsLabels.clearHistoryMessage)
    if (deleteDialog.value) AlertDialog(onDismissRequest = { if (!busy.value) deleteDialog.value = false }, confirmButton = { TextButton(onClick = {
        scope.launch { deleteContact(busy, token, contact, onDeleted, deleteDialog, error) }
    }, enabled = !busy.value, content = ComposableSingletons.ChatContactSettingsLabels.deleteButtonContent) }, dismissButton = { TextButton(onClick = { deleteDialog.value = false }, content = ComposableSingletons.ChatContactSettingsLabels.cancelDeleteButtonContent) }, title = ComposableSingletons.ChatContactSettingsLabels.deleteContactTitle, text = ComposableSingletons.ChatContactSettingsLabels.deleteContactMessage)
    // On a result, the report dialog closes and the receipt text is stored, which opens the
    // receipt dialog above.
    if (reportDialog.value) ConversationReportDialog(contact, token, { reportDialog.value = false }) { receipt -> reportDialog.value = false; reportReceipt.value = reportReceiptText(receipt) }
}

/**
 * A controlled switch row. onChange receives the requested value, but the switch shows only what
 * checked says, so the caller must update its state for the switch to move.
 */
@Composable
fun SettingsToggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * A tappable row with a round icon, title, subtitle and a trailing chevron. When enabled is false,
 * taps are ignored, but the row looks the same.
 */
@Composable
fun SettingsLink(title: String, subtitle: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(38.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
            Box(contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(20.dp)) }
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp))
    }
}

/**
 * Sends remark, group, starred and blocked together, so each call rewrites all four. nextStar and
 * nextBlock default to the current values, so a caller names only the flag it changes. remark and
 * group fall back to empty strings when info is null.
 */
private fun saveContact(
    scope: CoroutineScope,
    starred: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    token: String,
    contact: String,
    info: MutableState<JSONObject?>,
    nextStar: Boolean = starred.value,
    nextBlock: Boolean = blocked.value
) {
    scope.launch {
        // Set inside the coroutine, so controls stay enabled until it starts running.
        busy.value = true
        error.value = ""
            // An exception from liveApiRequest stops the block before the state is updated, so on
            // failure the toggles keep their old values and the message goes to error.
            runCatching {
                liveApiRequest(
                    "contact-settings",
                    token,
                    JSONObject()
                        .put("account", contact)
                        .put("remark", info.value?.optString("remark") ?: "")
                        .put("group", info.value?.optString("group") ?: "")
                        .put("starred", nextStar)
                        .put("blocked", nextBlock)
                        .put("blockedUntil", 0)
                )
                starred.value = nextStar
                blocked.value = nextBlock
            }.onFailure { error.value = it.message ?: "保存失败" }
        // Runs on both success and failure, because runCatching catches the exception.
        busy.value = false
    }
}

/**
 * Sends both privacy flags in one request, with the unchanged one taken from current state. For
 * example, turning receipts on while online is true sends showOnline=true and readReceipts=true.
 */
private fun savePrivacy(
    scope: CoroutineScope,
    showOnline: MutableState<Boolean>,
    receipts: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    account: String,
    token: String,
    preferences: SharedPreferences,
    contact: String,
    nextOnline: Boolean = showOnline.value,
    nextReceipts: Boolean = receipts.value
) {
    scope.launch {
        busy.value = true
        error.value = ""
        runCatching {
            liveApiRequest("conversation-settings?account=$account", token, JSONObject().put("showOnline", nextOnline).put("readReceipts", nextReceipts))
            // State and the cached flag change only after the request returns without throwing.
            showOnline.value = nextOnline
            receipts.value = nextReceipts
            // Keeps the per-contact cache equal to the last value the server accepted, so the next
            // screen starts from it.
            preferences.edit().putBoolean("read_receipts_$contact", receipts.value).apply()
        }.onFailure { error.value = it.message ?: "保存失败" }
        // Cleared in every case, so the toggles become usable again after a failure.
        busy.value = false
    }
}
