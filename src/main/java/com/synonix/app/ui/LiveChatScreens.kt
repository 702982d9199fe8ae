/*
 * Runs a live one-to-one chat screen and the helpers it calls. EnhancedLiveChatDetail holds the
 * screen's states, starts liveChatDetailLoop once a token and account are known, and draws the
 * message list, attachment picker, consent dialog and composer. History and updates become
 * MessageRow values through messageRow and buildHistoryRows, and updateRows merges them by id into
 * the messages state and decides whether to scroll. The composer states are also published on the
 * ChatLayoutSession as a positional array that send reads by index, so the array's order and those
 * indices must change together. send and openAttachment both check the shared busy flag and return
 * without work while it is set.
 */
package com.synonix.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.synonix.app.data.AttachmentCrypto
import com.synonix.app.data.FileTransfer
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.SecureFile
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The live one-to-one chat with a contact: history and live updates from the server, text sent
 * end-to-end encrypted when the server and the contact support it, quoted replies, and encrypted
 * attachments and custom GIFs.
 */
@Composable
fun EnhancedLiveChatDetail(
    repository: PrefsRepository,
    contact: String,
    displayName: String,
    onBack: () -> Unit,
    onContactManage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both start blank, so the loop effect below waits until the saved token and account arrive.
    val tokenState = repository.token.collectAsState(initial = "")
    val meState = repository.account.collectAsState(initial = "")
    // The conversation id, empty until filled; while it is empty the send button does nothing and
    // 发送加密附件 stays disabled.
    val idState = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    // When false, the text field, the send button and the attachment tray button are disabled.
    val canSend = remember { mutableStateOf(true) }
    val temporaryUntil = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val messages = remember { mutableStateOf<List<MessageRow>>(emptyList()) }
    // True until updateRows handles the first batch, which then jumps to the end without
    // animation.
    val initial = remember { mutableStateOf(true) }
    val unseen = remember { mutableStateOf(false) }
    // Starts as the connecting text and is overwritten by the loop and by attachment failures.
    val status = remember { mutableStateOf("正在连接…") }
    val error = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // The chosen attachment's URI as a string; null means none is chosen, which hides the
    // attachment panel.
    val pending = remember { mutableStateOf<String?>(null) }
    val approved = remember { mutableStateOf(false) }
    // Bound to the 允许对方下载 switch and handed to the attachment send; download is allowed by
    // default.
    val download = remember { mutableStateOf(true) }
    val progress = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // Shared by attachment sending and opening; while it is set the switch, the cancel and send
    // buttons and the tray button are disabled.
    val busy = remember { mutableStateOf(false) }
    // send stores the URI of the attachment it starts sending here.
    val owner = remember { mutableStateOf("") }
    val consentBusy = remember { mutableStateOf(false) }
    val consentError = remember { mutableStateOf("") }
    val consentOpen = remember { mutableStateOf(false) }
    val sourceOpen = remember { mutableStateOf(false) }
    val gifOpen = remember { mutableStateOf(false) }
    val encryptedImage = remember { mutableStateOf(false) }
    val protectedImage = remember { mutableStateOf(false) }
    val imageToView = remember { mutableStateOf<File?>(null) }
    val exportFile = remember { mutableStateOf<File?>(null) }
    // Remembered per contact and token, so changing either builds a new session object.
    val session = remember(contact, tokenState.value) {
        ChatLayoutSession(contact, tokenState.value, onContactManage, onContactManage, displayName)
    }
    // The composer states by position, as QuotedReplySend and send() read them.
    session.argsState = rememberUpdatedState(arrayOf<Any>(
        tokenState, input, canSend, temporaryUntil, listState, error, status, initial, unseen, meState,
        pending, approved, download, progress, notice, idState, messages, busy, owner, sending,
    ))
    RegisterGifAttachment(pending, approved, download)

    // Restarts whenever the contact, token or account changes, cancelling the previous loop with
    // its scope; with a blank token or account nothing runs.
    LaunchedEffect(contact, tokenState.value, meState.value) {
        if (tokenState.value.isBlank() || meState.value.isBlank()) return@LaunchedEffect
        liveChatDetailLoop(this, contact, idState, tokenState, canSend, temporaryUntil, meState, listState, messages, initial, unseen, status, error)
    }
    // Result of the save-as picker that openAttachment starts on export; copies only when the user
    // confirmed a location and exportFile still holds the decrypted file.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val target = result.data?.data
        val file = exportFile.value
        if (result.resultCode == Activity.RESULT_OK && target != null && file != null) scope.launch { saveAttachment(context, target, file, progress) }
    }
    // A cancelled picker gives null and keeps any earlier choice; a new choice resets approved to
    // false, and the source and GIF dialogs close either way.
    val pick: (Uri?) -> Unit = { uri -> if (uri != null) { approved.value = false; pending.value = uri.toString() }; sourceOpen.value = false; gifOpen.value = false }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { pick(it) }
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { pick(it) }
    // Runs in the screen's scope, so it is cancelled when the screen leaves composition.
    val confirm: () -> Unit = { scope.launch { confirmAttachmentConsent(consentBusy, consentError, tokenState, context, meState, session, approved) } }

    // Descendants read the session through LocalChatLayoutSession.
    CompositionLocalProvider(LocalChatLayoutSession provides session) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Column(Modifier.weight(1f)) {
                    Text(displayName, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    Text(status.value, style = MaterialTheme.typography.labelSmall, color = if (error.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = onContactManage) { Icon(Icons.Default.Person, "联系人管理") }
            }
            // Shown only for temporary sessions; an expiry that does not parse prints an empty
            // time.
            if (temporaryUntil.value.isNotBlank()) Text("临时会话 · 到期 ${messageTime(temporaryUntil.value)}", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelSmall)
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys are message ids, so two rows with the same id in messages would make
                // LazyColumn throw.
                items(messages.value, key = { it.id }) { row ->
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (row.mine) Alignment.End else Alignment.Start) {
                        SeparatedMessageBubble(
                            row, Modifier, RoundedCornerShape(18.dp),
                            if (row.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                            MaterialTheme.colorScheme.onSurface, 0f, 0f, null,
                        ) {
                            // A row without an attachment id is plain text; every attachment row
                            // gets both the GIF view, which stays empty unless the file is a GIF,
                            // and the attachment preview.
                            if (row.attachmentId.isBlank()) Text(row.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                            else Column {
                                InlineGif(context, meState.value, row.attachmentId)
                                ChatAttachmentPreview(
                                    meState.value, tokenState.value, row.attachmentId, row.attachmentVersion, row.attachmentStorage, row.createdAt, row.allowDownload, busy.value,
                                    OpenAttachmentAction(row, scope, busy, context, saveLauncher, meState, tokenState, idState, progress, encryptedImage, protectedImage, imageToView, exportFile, status, error),
                                    ExportAttachmentAction(row, scope, busy, context, saveLauncher, meState, tokenState, idState, progress, encryptedImage, protectedImage, imageToView, exportFile, status, error),
                                )
                            }
                        }
                        ChatMessageMetadata(row)
                    }
                }
                // This trailing spacer sits at index messages.size, the index every scroll-to-end
                // call in this file targets.
                item { Spacer(Modifier.height(8.dp)) }
            }
            // Jumps to the trailing spacer and hides the button.
            if (unseen.value) TextButton(onClick = { unseen.value = false; scope.launch { listState.animateScrollToItem(messages.value.size) } }) { Text("有新消息") }
            pending.value?.let { uri ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    SelectedAttachmentPreview(Uri.parse(uri))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("允许对方下载", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Switch(download.value, { download.value = it }, enabled = !busy.value)
                    }
                    Row {
                        TextButton(onClick = { pending.value = null }, enabled = !busy.value) { Text("取消附件") }
                        // Once this account has decided on storage consent, sending goes straight
                        // to confirm; otherwise the terms dialog asks first.
                        TextButton(
                            onClick = { if (AttachmentConsentPolicy.decided(context, meState.value)) confirm() else consentOpen.value = true },
                            enabled = !busy.value && !consentBusy.value && idState.value.isNotEmpty(),
                        ) { Text("发送加密附件") }
                    }
                }
            }
            // Progress, notice and consent error lines in that fixed order, blank ones left out.
            listOf(progress.value, notice.value, consentError.value).filter { it.isNotBlank() }.forEach {
                Text(it, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelSmall)
            }
            // session.reply is the quote for the next send; the cancel button clears it.
            session.reply?.let { quote ->
                Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("回复 ${quote.sender}：${quote.text}", Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { session.reply = null }) { Text("取消引用") }
                    }
                }
            }
            ChatToolsTray(contact, Modifier.padding(horizontal = 12.dp)) {
                TextButton(onClick = { sourceOpen.value = true }, enabled = canSend.value && !busy.value) {
                    Icon(Icons.Default.AttachFile, null); Text("加密附件")
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    input.value, { input.value = it }, Modifier.weight(1f),
                    enabled = canSend.value, placeholder = { Text(if (canSend.value) "输入消息" else "此会话不能再发送消息") },
                )
                // Taps are ignored while the draft is blank, a send is in flight or the
                // conversation id is unknown; sending is set before launching, so a second tap is
                // refused.
                IconButton(
                    onClick = {
                        val draft = input.value
                        if (draft.isBlank() || sending.value || idState.value.isEmpty()) return@IconButton
                        val quoted = session.reply
                        sending.value = true
                        scope.launch {
                            // The quote is captured before launching; a quoted send goes through
                            // QuotedReplySend with the positional state array, a plain one through
                            // sendDraft.
                            @Suppress("UNCHECKED_CAST")
                            if (quoted != null) QuotedReplySend(input as MutableState<Any?>, quoted, session, session.argsState!!.value as Array<Any?>).send(this)
                            else sendDraft(draft, contact, listState, tokenState, idState, meState, messages, input, unseen, status, error, sending)
                        }
                    },
                    enabled = canSend.value && input.value.isNotBlank() && !sending.value,
                ) { Icon(Icons.AutoMirrored.Filled.Send, "发送") }
            }
        }
    }
    // The album picker accepts images only and the file picker any type; GIF switches to the
    // library dialog, and pick closes the dialogs once a picker returns.
    if (sourceOpen.value) AttachmentSourceDialog(
        onDismiss = { sourceOpen.value = false },
        onAlbum = { albumLauncher.launch("image/*") },
        onFile = { fileLauncher.launch(arrayOf("*/*")) },
        onGif = { sourceOpen.value = false; gifOpen.value = true },
    )
    // A library GIF goes through selectGifAttachment and closes the dialog; onFile opens the same
    // any-type picker.
    if (gifOpen.value) GifLibrary(
        onDismiss = { gifOpen.value = false },
        onFile = { fileLauncher.launch(arrayOf("*/*")) },
        onSelected = { selectGifAttachment(it); gifOpen.value = false },
    )
    // Agreeing saves consent and continues to confirm only when that save has closed the dialog;
    // declining records a false choice for this account, closes the dialog and continues at once.
    if (consentOpen.value) AlertDialog(
        onDismissRequest = { consentOpen.value = false },
        title = { Text("加密附件存储条款") },
        text = { Text("附件在本机加密后发送。同意后，服务器保存加密附件 30 天，可发送更大的文件；不同意则只经服务器临时中转，对方需在 15 分钟内领取，单个附件不超过 16 MB。") },
        confirmButton = {
            TextButton(onClick = { scope.launch { saveAttachmentConsent(consentBusy, tokenState, context, meState, consentOpen, consentError); if (!consentOpen.value) confirm() } }, enabled = !consentBusy.value) { Text("同意并由服务器保存") }
        },
        dismissButton = {
            TextButton(onClick = { AttachmentConsentPolicy.choose(context, meState.value, false); consentOpen.value = false; confirm() }) { Text("仅临时中转") }
        },
    )
    // Closing the viewer clears imageToView, which removes it from composition.
    imageToView.value?.let { file -> ChatImageViewer(file, encryptedImage.value, protectedImage.value) { imageToView.value = null } }
}

/** A received or sent custom GIF, shown animated once its encrypted copy is on this device. */
@Composable
private fun InlineGif(context: Context, me: String, id: String) {
    // Keyed on account and attachment id; stays null when the cache path cannot be resolved, the
    // file is not a GIF, or reading it fails.
    val bytes by produceState<ByteArray?>(null, me, id) {
        val file = runCatching { SecureFile.cached(context, me, id) }.getOrNull() ?: return@produceState
        // Polls every 300 ms until the encrypted copy appears; the loop ends only once the file
        // exists, the keys change or the view leaves composition.
        while (!file.exists()) delay(300)
        value = runCatching {
            withContext(Dispatchers.IO) {
                val header = SecureFile.header(file)
                val meta = SecureFile.metadata(header)
                // A file counts as a GIF by its MIME type or by a name ending in .gif in any case,
                // e.g. ANIM.GIF.
                if (meta.optString("mime") == "image/gif" || meta.optString("name").endsWith(".gif", true)) loadAnimatedChatBytes(true, file, header) else null
            }
        }.getOrNull()
    }
    // Nothing is drawn until the bytes have loaded.
    bytes?.let { gif -> AndroidView({ GifMovieView(it, gif) }, Modifier.size(160.dp).semantics { contentDescription = "GIF 动图" }) }
}

/** "HH:mm" in local time for an ISO-8601 instant; "" when it does not parse. */
private fun messageTime(createdAt: String): String = runCatching {
    // Formats in the device's default zone; text that Instant.parse rejects yields "" through
    // getOrDefault.
    Instant.parse(createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

/** A server message as a chat row; own messages carry their receipt state after the time. */
internal fun messageRow(message: JSONObject, me: String): MessageRow {
    // The sender matches the own account regardless of case.
    val mine = message.optString("sender").equals(me, ignoreCase = true)
    // Read outranks delivered, which outranks stored on the server; other people's messages get no
    // suffix. E.g. an own message with valid readAt and deliveredAt shows "HH:mm · 已读".
    val receipt = when {
        !mine -> ""
        validReceiptStamp(message, "readAt").isNotBlank() -> " · 已读"
        validReceiptStamp(message, "deliveredAt").isNotBlank() -> " · 送达"
        else -> " · 服务器保存"
    }
    // Without an attachment: id "", version 1, download allowed. With one, missing fields default
    // to storage nas, version 2 and allowDownload true.
    val attachment = message.optJSONObject("attachment")
    return MessageRow(
        id = message.optString("id"),
        text = message.optString("content"),
        mine = mine,
        sender = message.optString("sender"),
        time = messageTime(message.optString("createdAt")) + receipt,
        createdAt = message.optString("createdAt"),
        attachmentId = attachment?.optString("id").orEmpty(),
        attachmentStorage = attachment?.optString("storage", "nas").orEmpty(),
        attachmentVersion = attachment?.optInt("version", 2) ?: 1,
        allowDownload = attachment?.optBoolean("allowDownload", true) ?: true,
    )
}

/** History rows, with each message's facts (sender name, quote, attachment rules) remembered. */
internal fun buildHistoryRows(messages: List<JSONObject>, me: State<String>): List<MessageRow> =
    messages.map { rememberMessageSender(it); messageRow(it, me.value) }

/**
 * Every array element must be a JSON object; getJSONObject throws otherwise.
 */
internal fun buildUpdateRows(messages: JSONArray, me: State<String>): List<MessageRow> =
    buildHistoryRows((0 until messages.length()).map { messages.getJSONObject(it) }, me)

/**
 * Merges rows into the list by id in time order. The first load jumps to the end; later rows
 * scroll there when the end is in view, and otherwise mark that unseen messages arrived.
 */
internal suspend fun updateRows(
    listState: LazyListState,
    messagesState: MutableState<List<MessageRow>>,
    initialState: MutableState<Boolean>,
    unseenState: MutableState<Boolean>,
    rows: List<MessageRow>,
) {
    // Incoming rows replace stored rows with the same id, then the whole list is re-sorted with
    // CreatedAtComparator.
    val ids = rows.map { it.id }.toSet()
    val merged = (messagesState.value.filterNot { it.id in ids } + rows).sortedWith(CreatedAtComparator())
    // An equal result writes no state and does not scroll.
    if (merged == messagesState.value) return
    // Measured on the layout before the new rows land. The last message sits at totalItemsCount -
    // 2 because of the trailing spacer: with 10 messages there are 11 items, and a visible index 9
    // counts as the end. No visible items also counts as the end.
    val atEnd = listState.layoutInfo.visibleItemsInfo.lastOrNull().let { it == null || it.index >= listState.layoutInfo.totalItemsCount - 2 }
    messagesState.value = merged
    try {
        when {
            // The first batch jumps without animation and clears initial, so later batches follow
            // the atEnd rule.
            initialState.value -> { initialState.value = false; listState.scrollToItem(merged.size) }
            atEnd -> listState.animateScrollToItem(merged.size)
            else -> unseenState.value = true
        }
    } catch (interrupted: CancellationException) {
        // A scroll started elsewhere (a send) interrupts this one; only a real cancellation ends the loop.
        currentCoroutineContext().ensureActive()
    }
}

/** The chat screen's composer state at a position of its argument array. */
@Suppress("UNCHECKED_CAST")
internal fun chatComposerState(args: Array<Any?>, index: Int): MutableState<Any?> = args[index] as MutableState<Any?>

/**
 * Sends the pending attachment of the chat in session, stored on the server when nas is true and
 * relayed between the two ends otherwise.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun send(me: State<String?>, context: Context, session: ChatLayoutSession, token: State<String?>, approved: MutableState<Boolean>, nas: Boolean) {
    // Returns without work when no array is published, nothing is pending, or busy is set.
    val args = session.argsState?.value as? Array<Any?> ?: return
    // Positions used here: 5 error, 10 pending, 12 download, 13 progress, 14 notice, 15
    // conversation id, 16 messages, 17 busy, 18 owner, matching the array built in
    // EnhancedLiveChatDetail.
    val pending = chatComposerState(args, 10)
    val uri = pending.value?.toString() ?: return
    val busy = args[17] as MutableState<Boolean>
    if (busy.value) return
    // approved and busy are set before the transfer starts, and owner records which URI this send
    // is for.
    approved.value = true
    busy.value = true
    chatComposerState(args, 18).value = uri
    val error = args[5] as MutableState<Boolean>
    // me, token and storage are wrapped in fresh states, so the call gets their values as of now;
    // storage is nas when nas is true and endpoints otherwise.
    sendEncryptedAttachment(
        context, Uri.parse(uri), session.contact, mutableStateOf(me.value.orEmpty()), mutableStateOf(token.value.orEmpty()),
        args[15] as MutableState<String>, mutableStateOf(if (nas) "nas" else "endpoints"), args[12] as MutableState<Boolean>,
        args[13] as MutableState<String>, args[16] as MutableState<List<MessageRow>>, args[14] as MutableState<String>, error,
        busy, args[18] as MutableState<String>,
    )
    // The attachment stays selected when error is set after the send.
    if (!error.value) pending.value = null
}

/**
 * Fetches and decrypts an attachment, then shows it (images in the viewer), opens it in another
 * app, or with export asks where to save a plain copy.
 */
internal fun openAttachment(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    saveAttachment: ManagedActivityResultLauncher<Intent, ActivityResult>,
    me: State<String>,
    token: State<String>,
    id: MutableState<String>,
    progress: MutableState<String>,
    encryptedImage: MutableState<Boolean>,
    protectedImage: MutableState<Boolean>,
    imageToView: MutableState<File?>,
    exportFile: MutableState<File?>,
    status: MutableState<String>,
    error: MutableState<Boolean>,
    message: MessageRow,
    export: Boolean = false,
) {
    // One transfer at a time: a tap while busy is dropped.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // progress shows the transfer's updates and is cleared on both success and failure.
            val received = FileTransfer.receive(context, me.value, token.value, message.attachmentId) { progress.value = it }
            val file = File(received.getString("localSecureFile"))
            val header = withContext(Dispatchers.IO) { SecureFile.header(file) }
            val meta = withContext(Dispatchers.IO) { SecureFile.metadata(header) }
            // Both the row's allowDownload and the file header must permit download.
            val allowed = message.allowDownload && withContext(Dispatchers.IO) { SecureFile.canDownload(header) }
            // Images open in the in-app viewer even when download is forbidden, marked protected;
            // export and every other type need the permission.
            if (!export && meta.optString("mime").startsWith("image/")) {
                encryptedImage.value = true
                protectedImage.value = !allowed
                imageToView.value = file
            } else {
                // check throws IllegalStateException with this text, which the catch below puts
                // into status.
                check(allowed) { "此附件禁止下载、另存及外部打开" }
                val (plain, mime) = AttachmentCrypto.materialize(context, received)
                if (export) {
                    exportFile.value = plain
                    // exportFile keeps the decrypted file for the save picker's result handler;
                    // the suggested name is the metadata name, else the plain file's name.
                    saveAttachment.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, meta.optString("name", plain.name)))
                } else {
                    // The authority must match a FileProvider declared as packageName.attachments,
                    // or getUriForFile throws.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".attachments", plain)
                    // The read grant lets the chosen app open the content URI, and
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "打开附件").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            progress.value = ""
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            progress.value = ""
            status.value = "附件打开失败：${failure.message}"
            error.value = true
        } finally {
            // busy clears after success, failure or cancellation alike.
            busy.value = false
        }
    }
}

/** Writes the plain file to the document the user picked. */
internal fun copyAttachment(context: Context, uri: Uri, file: File) {
    // A null stream from the resolver becomes an IllegalStateException with a readable message.
    val output = context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("无法写入所选位置")
    // use closes both streams, also when copying fails.
    output.use { out -> FileInputStream(file).use { it.copyTo(out) } }
}
