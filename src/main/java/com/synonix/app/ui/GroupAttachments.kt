/*
 * Lets a user pick an image or any document and send it to a group chat, and shows a received
 * group attachment with open and export actions. In the picker, a source dialog launches one of
 * two system pickers, whose result fills uri; a filled uri opens the send dialog, which sends only
 * once the server reports that the storage terms were accepted. Sending goes through
 * sendPickedAttachment, which calls FileTransfer by class and method name through
 * invokeObjectSuspend and reports progress back through setter lambdas. The message view fetches
 * the attachment on demand and then either exports it or opens it in another app.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The picker flow runs from source choice to file pick, then the terms check, then the send;
 * dismissing or cancelling at the source step or in a picker ends the whole flow through
 * onDismiss.
 */
@Composable
fun GroupAttachmentPicker(group: GroupRow, account: String, token: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The uri is saveable, so a picked file survives recreation; an empty string means no file is
    // picked yet and decides which dialog is shown.
    var uri by rememberSaveable { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // This mirrors the retention option in the send dialog and is passed to the send as
    // allowDownload.
    var keepViewable by remember { mutableStateOf(true) }
    var allowExternal by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // This is cleared before a picker launches, so the source dialog does not show again while the
    // picker is open or after a pick returns null.
    var needsSource by remember { mutableStateOf(true) }
    var showConsent by remember { mutableStateOf(false) }
    var consentAccepted by remember { mutableStateOf(false) }
    val pickAttachment = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) {
            uri = it.toString()
            // Keeps read access to the document across restarts; runCatching absorbs the
            // SecurityException thrown when a provider offers no persistable grant.
            runCatching { context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        } else {
            onDismiss()
        }
    }
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        // The photo picker result gets no persistable grant, unlike the document result above.
        if (it != null) uri = it.toString() else onDismiss()
    }
    if (needsSource && uri.isBlank()) {
        AttachmentSourceDialog(
            onDismiss,
            {
                needsSource = false
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            {
                needsSource = false
                pickAttachment.launch(arrayOf("*/*"))
            }
        )
    }
    // Keyed on the trigger's value, so this reruns when it changes; resetting the flag makes one
    // request open the terms once, and clearing consent makes the checkbox start unticked.
    LaunchedEffect(AttachmentTermsTrigger.open) {
        if (AttachmentTermsTrigger.open) {
            AttachmentTermsTrigger.open = false
            consent = false
            showConsent = true
        }
    }
    // Reloads acceptance for each token; a failed request leaves consentAccepted false, which
    // keeps Send blocked until the terms dialog succeeds.
    LaunchedEffect(token) {
        runCatching {
            liveApiFreshRequest("attachments/consent", token).optBoolean("accepted")
        }.onSuccess { consentAccepted = it }
    }
    if (uri.isNotBlank()) {
        AttachmentSendDialog(
            onDismiss = { if (!sending) onDismiss() },
            confirm = {
                Button(enabled = !sending, onClick = {
                    if (!consentAccepted) {
                        // Without acceptance nothing is sent; the user is only told to open and
                        // confirm the terms.
                        error = "请点击加密附件，阅读并确认存储条款"
                    } else {
                        // The setter lambdas let the suspend function write sending, error, uri
                        // and the external note back into this composable's state.
                        scope.launch { sendPickedAttachment(group, token, context, account, uri, onDismiss, { sending = it }, { error = it }, { uri = "" }, { allowExternal = it }, keepViewable) }
                    }
                }) { Text(if (sending) "发送中" else "发送") }
            },
            dismiss = { TextButton(onClick = onDismiss, enabled = !sending) { Text("取消") } },
            options = {
                Column {
                    // Keyed on uri, so a newly picked file gets fresh state.
                    val secureAttachment = remember(uri) { mutableStateOf(uri) }
                    val retention = remember { mutableStateOf(true) }
                    AttachmentSendOptions(secureAttachment, retention)
                    // This copies the retention choice after every composition, so the send button
                    // always reads the latest value. It is read here, so that a toggle recomposes
                    // this scope and the copy runs again.
                    val keep = retention.value
                    SideEffect { keepViewable = keep }
                    if (allowExternal.isNotBlank()) Text(allowExternal)
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        )
    }
    // Confirm is enabled only when the box is ticked and no request is running.
    if (showConsent) {
        AlertDialog(
            onDismissRequest = { if (!sending) showConsent = false },
            confirmButton = {
                TextButton(
                    enabled = consent && !sending,
                    onClick = {
                        scope.launch {
                            // The shared sending flag locks both dialogs while the consent request
                            // runs.
                            sending = true
                            error = ""
                            runCatching {
                                liveApiRequest("attachments/consent", token, JSONObject().put("accepted", true))
                            }.onSuccess {
                                consentAccepted = true
                                showConsent = false
                            }.onFailure { error = it.message ?: "确认失败" }
                            // runCatching captures any failure, so this is reached on success and
                            // on error alike.
                            sending = false
                        }
                    }
                ) { Text("确认并继续") }
            },
            dismissButton = { TextButton(onClick = { showConsent = false }, enabled = !sending) { Text("暂不") } },
            title = { Text("加密附件存储条款") },
            text = {
                Column {
                    Text("加密附件会安全地保存在服务器，最多30天。我们不会在非合理请求下披露任何信息。")
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(consent, { consent = it }, enabled = !sending)
                        Text("我同意该条款")
                    }
                    Text("群聊附件暂仅支持服务器加密存储。")
                }
            }
        )
    }
}

/**
 * Checks for a login, prepares the picked file, uploads it with the group's id and version, and
 * then posts the returned attachment as a group message. Any failure lands in setError, and
 * sending is reset at the end.
 */
private suspend fun sendPickedAttachment(
    row: GroupRow,
    token: String,
    context: Context,
    account: String,
    uri: String,
    onDismiss: () -> Unit,
    setSending: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setUri: (String) -> Unit,
    setExternal: (String) -> Unit,
    allowDownload: Boolean
) {
    // Returns before setSending(true), so the button stays enabled for another try.
    if (account.isBlank() || token.isBlank()) {
        setError("请先登录后再发送附件")
        return
    }
    setSending(true)
    setError("")
    runCatching {
        val fileTransfer = "com.synonix.app.data.FileTransfer"
        // The returned JSON must hold "mime" and "name"; getString throws if either is missing,
        // and runCatching turns that into an error message.
        val file = invokeObjectSuspend(fileTransfer, "preparePicked", arrayOf(Context::class.java, String::class.java, String::class.java, String::class.java), arrayOf(context, account, token, uri)) as JSONObject
        val group = JSONObject().put("name", row.name).put("id", row.id)
        val attachment = invokeObjectSuspend(fileTransfer, "sendGroup", arrayOf(Context::class.java, String::class.java, String::class.java, Long::class.java, String::class.java, String::class.java, JSONObject::class.java, JSONObject::class.java, Boolean::class.java), arrayOf(context, token, row.id, row.version, file.getString("mime"), file.getString("name"), file, group, allowDownload)) as JSONObject
        // The message is posted only after the upload returns its attachment JSON.
        liveApiRequest("groups/${row.id}/messages", token, JSONObject().put("attachment", attachment))
        setExternal(if (allowDownload) "会话中可查看，其他应用只能加密保存或化名查看。" else "会话中可查看，其他应用不可访问。")
        // Clearing uri and then dismissing closes the send dialog; the external note set just
        // before is left behind with it.
        setUri("")
        onDismiss()
    }.onFailure { error ->
        setError(error.message ?: "发送已中断")
    }
    // This runs after both success and failure.
    setSending(false)
}

/**
 * Renders nothing when the message has no attachment object.
 */
@Composable
fun GroupAttachmentMessage(message: JSONObject, account: String, token: String) {
    val attachment = message.optJSONObject("attachment") ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var attachmentError by remember { mutableStateOf("") }
    // Kept as a JSON string in saveable state so the export callback can still read it after the
    // system save screen returns, even if the activity was recreated.
    var pendingCipher by rememberSaveable { mutableStateOf("") }
    // Exports only when the user chose a target and fetched data is pending; failures outside the
    // error callback are absorbed by runCatching.
    val exporter = rememberLauncherForActivityResult(SaveNamedDocument()) { target ->
        val cipher = pendingCipher.takeIf { it.isNotBlank() }?.let(::JSONObject)
        if (target != null && cipher != null) {
            scope.launch {
                runCatching {
                    exportAttachment(
                        context,
                        cipher,
                        target,
                        { attachmentError = it }
                    )
                }
            }
        }
    }
    // Fetches the attachment; either hands it to the save dialog or opens it in another app
    fun receive(export: Boolean) {
        // Each call downloads the attachment again before it branches into export or open.
        scope.launch {
            runCatching {
                // The last argument is a no-op progress callback.
                val cipher = invokeObjectSuspend("com.synonix.app.data.FileTransfer", "receive", arrayOf(Context::class.java, String::class.java, String::class.java, String::class.java, Function1::class.java), arrayOf(context, account, token, attachment.getString("id"), { _: String -> })) as JSONObject
                // This is stored before the save screen launches, because the exporter's callback
                // reads it from state.
                pendingCipher = cipher.toString()
                if (export) {
                    exporter.launch(cipher.optString("name").ifBlank { "附件" })
                } else {
                    // A missing allowDownload counts as true. The check runs after the download,
                    // and the throw is routed to onFailure so its message is shown.
                    if (!attachment.optBoolean("allowDownload", true)) {
                        throw IllegalStateException("此附件禁止外部打开和下载")
                    }
                    val decryptAttachment = invokeObjectSuspend("com.synonix.app.data.AttachmentCrypto", "materialize", arrayOf(Context::class.java, JSONObject::class.java), arrayOf(context, cipher))
                    // The authority is the package name plus ".attachments"; getUriForFile throws
                    // unless a FileProvider with that authority covers the file.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".attachments", materializedChatFile(decryptAttachment))
                    // The read-grant flag lets the app chosen in the chooser read the content URI;
                    // a blank MIME type falls back to application/octet-stream.
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, cipher.optString("mime").ifBlank { "application/octet-stream" })
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "打开附件"
                        )
                    )
                }
            }.onFailure { attachmentError = it.message ?: "无法打开附件" }
        }
    }
    Column {
        // The version defaults to 2 when it is absent; the last two lambdas are open and export.
        SecureAttachmentPreview(
            account,
            token,
            attachment.getString("id"),
            attachment.optInt("version", 2),
            attachment.optString("storage"),
            message.optString("createdAt"),
            attachment.optBoolean("allowDownload", true),
            false,
            { receive(false) },
            { receive(true) }
        )
        if (attachmentError.isNotBlank()) Text(attachmentError, color = MaterialTheme.colorScheme.error)
    }
}
