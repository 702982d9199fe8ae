/*
 * Builds the storage management screens: a menu that opens either the cloud page or a local page
 * listing attachments received in chats, decrypted only on demand. The local page reads the
 * signed-in account, scans that account's secure-file directory off the main thread, and builds
 * one entry per file whose header names a sender other than the account. Tapping an image decrypts
 * it into a bitmap shown in a dialog whose window is marked secure. Saving asks the user for a
 * target document through the system picker, then copies the decrypted content there, unless the
 * conversation is disappearing or protected.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.synonix.app.data.PrefsRepository
import com.synonix.app.data.SecureFile
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 存储管理页：提供“云端存储”和“本地文件”两个入口；本地页面列出聊天中已接收并保存到本机的附件。
 */
@Composable
fun StorageManagementPage(onBack: () -> Unit) {
    // Page 0 is the menu, 1 the cloud page and 2 the local page; rememberSaveable keeps the choice
    // across configuration changes.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Back from a sub-page returns to the menu instead of leaving, so onBack only fires from page
    // 0.
    BackHandler { if (page == 0) onBack() else page = 0 }
    when (page) {
        1 -> CloudStoragePage { page = 0 }
        2 -> LocalStoragePage { page = 0 }
        else -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            StorageTitle("存储管理", onBack)
            ListItem(headlineContent = { Text("云端存储") }, supportingContent = { Text("Cloudflare R2 用量与已传输文件清理") }, leadingContent = { Icon(StorageIcons.Image, null) }, trailingContent = { Icon(StorageIcons.ChevronRight, null) }, modifier = Modifier.clickable { page = 1 })
            ListItem(headlineContent = { Text("本地文件") }, supportingContent = { Text("聊天中收到并保存到本机的照片与附件") }, leadingContent = { Icon(StorageIcons.Folder, null) }, trailingContent = { Icon(StorageIcons.ChevronRight, null) }, modifier = Modifier.clickable { page = 2 })
        }
    }
}

@Composable
private fun StorageTitle(title: String, onBack: () -> Unit) {
    // Shared 56dp header row used by both the menu and the local page.
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(StorageIcons.ArrowBack, "返回") }; Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun LocalStoragePage(onBack: () -> Unit) {
    BackHandler { onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each increment restarts the loading effect keyed on it, which is how the refresh button
    // reloads the list.
    var refreshToken by remember { mutableIntStateOf(0) }
    var photos by remember { mutableStateOf(emptyList<ReceivedAttachment>()) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // A non-null bitmap here is what opens the preview dialog at the bottom of the page.
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    // Set during both export and image decoding; while true, the save buttons and the refresh
    // button are disabled and the progress bar shows.
    var saving by remember { mutableStateOf(false) }

    // 释放之前保存的目录授权，并清空本地存储浏览偏好。
    LaunchedEffect(Unit) {
        // Runs once per entry into the page: any directory grant stored under "tree" is given
        // back, then the whole preferences file is cleared.
        val old = context.getSharedPreferences("local_storage_browser", Context.MODE_PRIVATE)
        old.getString("tree", null)?.let {
            // Releasing a permission that is no longer held throws, so the failure is swallowed
            // and the cleanup still proceeds.
            runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        old.edit().clear().apply()
    }

    // Reloads whenever refreshToken changes; the directory scan and header reads run on the IO
    // dispatcher.
    LaunchedEffect(refreshToken) {
        // The old error is cleared first so a successful retry does not keep showing a stale
        // message.
        loading = true; error = ""
        runCatching { withContext(Dispatchers.IO) { localStorageFiles(context) } }
            .onSuccess { photos = it }
            .onFailure { error = "读取本地附件失败，请重试" }
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        StorageTitle("本地文件", onBack)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("聊天中已接收并保存到本机的照片与附件", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Disabled while loading or saving so a second scan cannot overlap a running one.
            IconButton(onClick = { refreshToken++ }, enabled = !loading && !saving) { Icon(StorageIcons.Restore, "重新读取") }
        }
        if (loading || saving) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 12.dp))
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 12.dp))
        // Shown only after a finished, error-free load, so an empty list during loading or after a
        // failure shows no empty message.
        if (!loading && error.isBlank() && photos.isEmpty()) Text("暂无已接收的本地附件", Modifier.padding(vertical = 24.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Keyed by absolute path so each row keeps its identity when the list is re-sorted
            // after a refresh.
            items(photos, { it.file.absolutePath }) { item ->
                ListItem(
                    headlineContent = { Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    supportingContent = { Text(fileSize(item.size)) },
                    leadingContent = { Icon(if (item.mime.startsWith("image/")) StorageIcons.Image else StorageIcons.Clip, null) },
                    trailingContent = {
                        TextButton(
                            enabled = !saving,
                            onClick = {
                                scope.launch {
                                    saving = true; error = ""
                                    // Failures, including the check that blocks protected files,
                                    // become the on-screen error text.
                                    runCatching { exportDecryptedAttachmentCopy(context, item) }
                                        .onFailure { error = it.message ?: "保存失败" }
                                    saving = false
                                }
                            }
                        ) { Text(if (item.exportable) "保存" else "仅查看") }
                    },
                    modifier = Modifier.combinedClickable(
                        onClick = {
                            if (item.mime.startsWith("image/")) scope.launch {
                                saving = true; error = ""
                                runCatching { loadDecryptedAttachmentImage(context, item) }
                                    .onSuccess { preview = it }
                                    .onFailure { error = it.message ?: "图片预览失败，请重新保存后重试" }
                                saving = false
                            }
                        },
                        onLongClick = {
                            scope.launch {
                                saving = true; error = ""
                                runCatching { exportDecryptedAttachmentCopy(context, item) }
                                    .onFailure { error = it.message ?: "保存失败" }
                                saving = false
                            }
                        }
                    )
                )
            }
        }
    }
    // The dialog stays until the user closes it or taps outside, both of which drop the bitmap.
    preview?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { preview = null }, confirmButton = { TextButton(onClick = { preview = null }) { Text("关闭") } },
            text = {
                LocalPhotoPrivacy()
                Image(
                    bitmap.asImageBitmap(), "接收的图片", Modifier.fillMaxWidth().heightIn(max = 480.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        )
    }
}

/**
 * A received file of this account. exportable (no disappearing or protected conversation) and
 * requestable (the sender allows download) are independent of each other.
 */
internal data class ReceivedAttachment(val file: File, val name: String, val mime: String, val size: Long, val exportable: Boolean, val requestable: Boolean)

/**
 * Returns the account's received files, newest first by modification time; a blank account yields
 * an empty list without touching disk.
 */
internal fun receivedAttachments(context: Context, account: String): List<ReceivedAttachment> {
    if (account.isBlank()) return emptyList()
    // 使用按账号划分的目录，避免把不同账号的文件混入同一个列表。
    val directory = SecureFile.directory(context, account)
    /**
     * A missing directory gives null from listFiles, treated as empty; any file whose header
     * cannot be read is silently dropped rather than failing the whole list.
     */
    return (directory.listFiles().orEmpty().filter { it.isFile && it.extension == "zjf" }
        .mapNotNull { runCatching { readReceivedAttachment(context, it, account) }.getOrNull() })
        .sortedByDescending { it.file.lastModified() }
}

/** The received files of the signed-in account. */
internal suspend fun localStorageFiles(context: Context): List<ReceivedAttachment> =
    receivedAttachments(context, PrefsRepository(context.applicationContext).account.first())

/** A byte count for people, e.g. 1536 gives "1.5 KB". */
internal fun fileSize(bytes: Long): String {
    // Below 1024 the raw count is shown without decimals, e.g. 512 gives "512 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Each pass divides by 1024 until the value drops below 1024 or TB is reached, e.g. 5242880
    // gives 5120.0 KB, then 5.0 MB; larger values stay in TB, such as "2048.0 TB".
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // Locale.ROOT forces a dot as decimal separator whatever the device language.
    return "%.1f %s".format(Locale.ROOT, value, units[unit])
}

/** Asks where to save the file, then writes its decrypted content there; protected files stay in the app. */
internal suspend fun exportDecryptedAttachmentCopy(context: Context, item: ReceivedAttachment) {
    // A protected item throws IllegalStateException with this message, which the page shows as the
    // error.
    check(item.exportable) { "加密会话或阅后即焚的附件只能在本机查看" }
    // Suspends until the document picker returns; a null Uri means the user cancelled, and the
    // function returns without writing anything.
    val target = suspendCancellableCoroutine<Uri?> { done ->
        lateinit var launcher: ActivityResultLauncher<String>
        // The launcher unregisters itself inside its own callback, so the same key can be
        // registered again on the next export.
        launcher = (context as ComponentActivity).activityResultRegistry
            .register("local-storage-export", ActivityResultContracts.CreateDocument(item.mime)) { launcher.unregister(); done.resume(it) }
        launcher.launch(item.name)
    } ?: return
    // Decryption happens only after a target has been chosen, so a cancelled picker never produces
    // plaintext.
    val plain = SecureFile.materialize(context, item.file).first
    withContext(Dispatchers.IO) {
        // Mode "w" writes to the chosen document; a null stream from the resolver turns into the
        // "无法保存文件" error.
        context.contentResolver.openOutputStream(target, "w")?.use { out -> plain.inputStream().use { it.copyTo(out) } } ?: error("无法保存文件")
    }
}

/** The received picture, decrypted in memory for the preview. */
internal suspend fun loadDecryptedAttachmentImage(context: Context, item: ReceivedAttachment): Bitmap =
    SecureFile.protectedImage(item.file, 1600) ?: error("图片预览失败，请重新保存后重试")

private fun readReceivedAttachment(context: Context, file: File, account: String): ReceivedAttachment? {
    // Exceptions here propagate to the runCatching in receivedAttachments, which skips the file.
    val header = SecureFile.header(file)
    // 自己发送的附件不是“接收到的附件”；没有发送方的文件也跳过。
    if (header.optString("sender").isBlank() || header.optString("sender") == account) return null
    val metadata = SecureFile.metadata(header, SecureFile.localKey(header))
    val requestable = SecureFile.canDownload(header)
    // A missing expiryMode defaults to "off"; a blank value also counts as not disappearing, and
    // any other value marks the file disappearing.
    val disappearing = header.optString("expiryMode", "off").let { it != "off" && it.isNotBlank() }
    // Either the header flag or the vault lookup for the conversation is enough to mark the file
    // protected.
    val encryptedConversation = header.optBoolean("encryptedConversation") || SecureChatVault.protected(
        context, account, header.optString("conversationId")
    )
    // Falls back to a generic name and application/octet-stream, and uses the on-disk file length
    // when the metadata has no size.
    return ReceivedAttachment(
        file, metadata.optString("name").ifBlank { "接收的附件" }, metadata.optString("mime").ifBlank { "application/octet-stream" },
        metadata.optLong("size", file.length()), exportable = !disappearing && !encryptedConversation,
        requestable = requestable,
    )
}

// 预览期间给对话框窗口加上 FLAG_SECURE，离开时恢复原状态。
@Composable
private fun LocalPhotoPrivacy() {
    // Resolves to the dialog's own window only when this view sits inside a dialog; otherwise it
    // is null and nothing is changed.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        val update = window?.attributes
        // True only when the flag was not already set, so disposal clears it only if this effect
        // added it; a null window yields false.
        val needsGuard = update?.flags?.and(WindowManager.LayoutParams.FLAG_SECURE) == 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { if (needsGuard) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}
