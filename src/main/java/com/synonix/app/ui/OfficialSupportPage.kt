/*
 * Shows the user's support thread and a composer for new messages with images and an optional
 * diagnostic. The page keeps all state in remembered values and builds two helpers from it:
 * SupportRefreshJob, which reloads the thread on every lifecycle resume, and SendSupportMessage,
 * which shares the draft, attachment and upload state. refresh fills the thread, the inbox unread
 * count and staff presence from one request. File downloads go through a save-document launcher,
 * which receives the chosen file through downloadFile.
 */
package com.synonix.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The official support thread: the user's messages and staff replies, reloaded each time the page
 * resumes, and a composer for a message with pictures or files and the crash diagnostic attached.
 * isDarkMode is kept for the callers; the colours come from the theme.
 */
@Composable
fun OfficialSupportPage(isDarkMode: Boolean = false, onBack: () -> Unit) {
    val context = LocalContext.current
    val token = inboxToken()
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds, and the message list is then empty.
    val thread = remember { mutableStateOf<JSONObject?>(null) }
    val inboxUnread = remember { mutableStateOf(0) }
    val staffOnline = remember { mutableStateOf<Boolean?>(null) }
    // Set to true only when the reply carries staffOnline; until then the presence line is hidden.
    val presenceKnown = remember { mutableStateOf<Boolean?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val sendError = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf("") }
    // The draft and the request id survive configuration changes; attachments and diagnostics are
    // plain remembers and do not.
    val draft = rememberSaveable { mutableStateOf("") }
    // Each change assigns a new ArrayList, because changing the list in place would not set the
    // state's value and would not recompose.
    val attachments = remember { mutableStateOf(arrayListOf<String>()) }
    // These are plain maps, not state: SendSupportMessage gets them, and changes to them trigger
    // no redraw.
    val uploaded = remember { mutableMapOf<String, JSONObject>() }
    val uploadIds = remember { mutableMapOf<String, String>() }
    val requestId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val diagnostic = remember { mutableStateOf<JSONObject?>(null) }
    val diagnosticPreview = remember { mutableStateOf<JSONObject?>(null) }
    val composing = remember { mutableStateOf(false) }
    val downloadFile = remember { mutableStateOf<JSONObject?>(null) }
    // Rebuilt when the token changes, which also re-registers the lifecycle observer keyed on it
    // below.
    val refreshJob = remember(token) { SupportRefreshJob(token, thread, inboxUnread, staffOnline, presenceKnown, error) }
    // Keyed only on the token; every other argument is a remembered object, except context and
    // scope, which stay the same while the page is composed.
    val sender = remember(token) { SendSupportMessage(sending, sendError, token, attachments, uploaded, context, uploadIds, scope, progress, draft, requestId, diagnostic, thread) }
    // A cancelled picker gives null and leaves the attachments unchanged.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) attachments.value = ArrayList(attachments.value + uri.toString())
    }
    val save = rememberLauncherForActivityResult(SaveNamedDocument()) { uri ->
        val file = downloadFile.value
        // Runs only if a file was chosen in downloadFile before the save dialog opened and the
        // user picked a target.
        if (uri != null && file != null) OfficialSupportDownloadAction(context, uri, token, scope, error, file)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, refreshJob) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && token.isNotBlank()) scope.launch { refreshJob.execute() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is this effect's onDispose.
        OfficialSupportOnDispose(lifecycleOwner, observer)
    }
    BackHandler(onBack = onBack)
    // A thread without a messages array is shown as empty.
    val messages = thread.value?.optJSONArray("messages") ?: JSONArray()
    val items = (0 until messages.length()).map { messages.getJSONObject(it) }
    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = OfficialSupportComposables.backIcon)
            Column(Modifier.weight(1f)) {
                Text("官方支持", style = MaterialTheme.typography.titleLarge)
                // Three states: the line is hidden, shows online, or shows that replies come later
                // when staff are offline.
                if (presenceKnown.value == true) Text(if (staffOnline.value == true) "技术支持在线" else "技术支持暂不在线，留言会在上线后回复", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (inboxUnread.value > 0) Text("站内信 ${inboxUnread.value} 条未读", style = MaterialTheme.typography.labelMedium)
        }
        error.value?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                // Clears the error before reloading, so the row goes away while the retry runs.
                Button(onClick = { error.value = null; scope.launch { refreshJob.execute() } }, content = OfficialSupportComposables.retryText)
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The intro and its start button appear only for an empty thread; the button sets
            // composing, which shows the composer below.
            if (items.isEmpty() && !composing.value) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("遇到问题可以在这里留言，技术支持会在这里回复你。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(onClick = { composing.value = true }, content = OfficialSupportComposables.startMessageText)
                }
            }
            OfficialSupportItemContent(items, token, save, downloadFile)
        }
        // Once the thread has messages, the composer always shows.
        if (items.isNotEmpty() || composing.value) Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(), label = OfficialSupportComposables.messageContentLabel, minLines = 2)
            attachments.value.forEach { uriText ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SupportImagePreview(uri = Uri.parse(uriText))
                    Text(supportFileName(context, Uri.parse(uriText)), Modifier.weight(1f))
                    // List minus a value drops only its first match, so an image picked twice
                    // keeps one entry after one tap.
                    TextButton(onClick = { attachments.value = ArrayList(attachments.value - uriText) }, enabled = !sending.value, content = OfficialSupportComposables.removeAttachmentText)
                }
            }
            if (diagnostic.value != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已附诊断日志", Modifier.weight(1f))
                TextButton(onClick = { diagnostic.value = null }, enabled = !sending.value, content = OfficialSupportComposables.removeDiagnosticText)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistChip(onClick = { pick.launch("image/*") }, label = { Text("添加图片") }, enabled = !sending.value)
                // This only builds a preview; it is attached only when confirmed in the dialog
                // below.
                AssistChip(onClick = { diagnosticPreview.value = supportDiagnostic(context) }, label = OfficialSupportComposables.attachDiagnosticLogText, enabled = !sending.value)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Progress text takes priority, and the send error shows only when no progress is
                // reported.
                Text(progress.value.ifBlank { sendError.value }, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                // A diagnostic alone does not enable sending; text or at least one attachment is
                // needed.
                Button(
                    onClick = { scope.launch { sender.send() } },
                    enabled = !sending.value && (draft.value.isNotBlank() || attachments.value.isNotEmpty()),
                ) { Text("发送") }
            }
        }
    }
    // With no stack, the dialog says no crash was recorded and shows the device model; at most
    // twelve lines are shown.
    diagnosticPreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { diagnosticPreview.value = null },
            title = { Text("诊断日志") },
            text = { Text(preview.optString("stack").ifBlank { "没有崩溃记录，只附上版本与设备信息：" + preview.optString("model") }, maxLines = 12) },
            confirmButton = { TextButton(onClick = { diagnostic.value = preview; diagnosticPreview.value = null }, content = OfficialSupportComposables.attachToMessageText) },
            dismissButton = { TextButton(onClick = { diagnosticPreview.value = null }, content = OfficialSupportComposables.cancelText) },
        )
    }
}

/**
 * Reloads the support thread, the inbox's unread count and whether staff are online (unknown when
 * the server does not say); a failure shows its message.
 */
internal suspend fun refresh(
    token: String,
    thread: MutableState<JSONObject?>,
    inboxUnread: MutableState<Int>,
    staffOnline: MutableState<Boolean?>,
    presenceKnown: MutableState<Boolean?>,
    error: MutableState<String?>,
) {
    // One request supplies the thread, the inbox count and the presence fields.
    runCatching { liveApiRequest("support/messages", token) }
        .onSuccess { js ->
            thread.value = js.getJSONObject("thread")
            // A reply without inboxUnread hides the header's unread label, because the count
            // becomes 0.
            inboxUnread.value = js.optInt("inboxUnread")
            presenceKnown.value = js.has("staffOnline")
            // Null when the key is absent, so "unknown" stays apart from "offline".
            staffOnline.value = if (js.has("staffOnline")) js.optBoolean("staffOnline") else null
            // Clears an older error only after a successful reply.
            error.value = null
        }
        .onFailure { error.value = it.message ?: "支持记录加载失败" }
}
