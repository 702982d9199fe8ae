/*
 * Switches between four views using a saveable page string, and the uploadManager flag covers
 * whichever view is selected. All views share one set of remembered states that
 * refreshCloudStorage fills from cloud/files. The list is read again whenever the token, the page
 * or the upload flag changes, and with bypassCache from the refresh buttons and the plan settings
 * callback. Uploads start from the document picker. Downloads first ask for a target document
 * through downloadFile, then switch to the download list. The enable, properties and delete
 * dialogs are drawn after the views, so they appear over whichever one is showing.
 */
package com.synonix.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The cloud side of storage management: the account's usage (drive files, chat attachments,
 * traffic) with clearing of the server's attachment storage, and the ZJRawCloud drive, which is
 * enabled on first use and lists, uploads, downloads and deletes files, with its transfer lists
 * and plan settings.
 */
@Composable
fun CloudStoragePage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped so that coroutines launched earlier read the current token through token.value
    // instead of the one captured at launch.
    val token = rememberUpdatedState(inboxToken())
    // The repository is built once per context from the application context, and the account reads
    // "" until the flow emits.
    val account = remember(context) { PrefsRepository(context.applicationContext).account }.collectAsStateWithLifecycle("")
    // These states up to traffic are filled by refreshCloudStorage and stay false, zero or empty
    // until its first successful read.
    val available = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // null means not yet known; the summary button compares with true, so null shows the enable
    // label.
    val serviceEnabled = remember { mutableStateOf<Boolean?>(null) }
    val readOnly = remember { mutableStateOf(false) }
    val files = remember { mutableStateOf(emptyList<CloudFile>()) }
    // A quota of 0 also makes usage read as 0 of 0 and hides the usage bar.
    val quota = remember { mutableStateOf(0L) }
    val used = remember { mutableStateOf(0L) }
    val cloudBytes = remember { mutableStateOf(0L) }
    val attachmentBytes = remember { mutableStateOf(0L) }
    val traffic = remember { mutableStateOf(JSONObject()) }
    val error = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    // busy disables the upload button and blocks closing the delete dialog.
    val busy = remember { mutableStateOf(false) }
    // A non-null file here opens the properties dialog; deleting works the same way for the delete
    // dialog.
    val properties = remember { mutableStateOf<CloudFile?>(null) }
    val deleting = remember { mutableStateOf<CloudFile?>(null) }
    // enablePrompt shows the enable dialog, enabling locks its buttons and dismissal, and
    // enableError is shown inside it.
    val enablePrompt = remember { mutableStateOf(false) }
    val enabling = remember { mutableStateOf(false) }
    val enableError = remember { mutableStateOf("") }
    val uploadManager = remember { mutableStateOf(false) }
    // Holds the file between the properties dialog and the save result, because the save
    // launcher's callback receives only a uri.
    val downloadFile = remember { mutableStateOf<CloudFile?>(null) }
    // "summary", "drive", "settings" or "downloads"; the upload list opens over them through uploadManager.
    val page = rememberSaveable { mutableStateOf("summary") }
    // A local function that closes over every state, so callers pass only bypassCache.
    suspend fun reload(bypassCache: Boolean = false) =
        refreshCloudStorage(token, available, loading, serviceEnabled, readOnly, files, quota, used, cloudBytes, attachmentBytes, traffic, error, bypassCache)
    // Coming back from a transfer list or the settings reads the list again; finished transfers dropped its cache.
    LaunchedEffect(token.value, page.value, uploadManager.value) { if (token.value.isNotBlank()) reload() }
    // Any type may be picked. A cancelled pick gives a null uri and starts nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { cloudStorageUploadStart(error, context, uri, account, uploadManager) }
    }
    // Launched with the file name as the suggested title. If the user cancels, the uri is null and
    // no download starts, though downloadFile keeps its value.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val file = downloadFile.value
        if (uri != null && file != null) {
            CloudDownloads.start(context, file, uri, token.value, account.value)
            page.value = "downloads"
        }
    }
    // Enabled only away from summary. Back goes from drive to summary, and from settings or
    // downloads to drive.
    BackHandler(page.value != "summary") { page.value = if (page.value == "drive") "summary" else "drive" }
    // Built once and shown in the settings, drive and summary views.
    val usage = "已用 ${fileSize(used.value)} / ${fileSize(quota.value)}"
    // uploadManager is tested first, so with page "drive" and uploadManager true the upload list
    // is shown.
    when {
        // onAdd opens the same picker from inside the upload list.
        uploadManager.value -> CloudDownloadManager(token.value, account.value, upload = true, onAdd = { pick.launch(arrayOf("*/*")) }, onBack = { uploadManager.value = false })
        page.value == "downloads" -> CloudDownloadManager(token.value, account.value, onBack = { page.value = "drive" })
        page.value == "settings" -> Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ page.value = "drive" }, content = `ComposableSingletons$CloudStorageKt`.backToDriveIcon)
                Text("云盘设置", style = MaterialTheme.typography.titleLarge)
            }
            Text(usage, style = MaterialTheme.typography.bodyMedium)
            // The callback reloads with bypassCache so a changed quota appears instead of a cached
            // answer.
            CloudPlanSettings(token.value) { reload(bypassCache = true) }
        }
        page.value == "drive" -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ page.value = "summary" }, content = `ComposableSingletons$CloudStorageKt`.driveBackIcon)
                Text("ZJRawCloud", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Disabled while loading, so two reads never write the same states at once.
                IconButton({ scope.launch { reload(bypassCache = true) } }, enabled = !loading.value, content = `ComposableSingletons$CloudStorageKt`.refreshIcon)
                IconButton({ page.value = "settings" }, content = `ComposableSingletons$CloudStorageKt`.settingsIcon)
            }
            Text(usage, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uploading is blocked while the drive is read-only or another action is busy.
                FilledTonalButton({ pick.launch(arrayOf("*/*")) }, enabled = !readOnly.value && !busy.value, content = CloudDownloadsSingletons.uploadButtonText)
                TextButton({ uploadManager.value = true }) { Text("上传任务", maxLines = 1) }
                TextButton({ page.value = "downloads" }) { Text("下载任务", maxLines = 1) }
            }
            if (loading.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.primary)
            // Waits for loading to end, so the empty message does not flash during the first read.
            if (!loading.value && files.value.isEmpty()) Text("云盘中还没有文件", Modifier.padding(vertical = 24.dp))
            LazyColumn(Modifier.weight(1f)) {
                // Rows receive properties, busy, readOnly and deleting, the states that open the
                // two file dialogs below.
                items(files.value, key = { it.id }) { CloudFileRow(it, properties, busy, readOnly, deleting) }
            }
        }
        else -> Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack, content = `ComposableSingletons$CloudStorageKt`.backIcon)
                Text("云端存储", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton({ scope.launch { reload(bypassCache = true) } }, enabled = !loading.value, content = `ComposableSingletons$CloudStorageKt`.refreshIcon)
            }
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            Text(usage, style = MaterialTheme.typography.titleMedium)
            // A quota of 0 gives no ratio, so the bar is left out.
            if (quota.value > 0) LinearProgressIndicator({ (used.value.toFloat() / quota.value).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
            Text("云盘文件 ${fileSize(cloudBytes.value)} · 聊天附件 ${fileSize(attachmentBytes.value)}", style = MaterialTheme.typography.bodyMedium)
            // A traffic object without upload or download keys shows 0 for that value through
            // optLong.
            Text("本月流量：上传 ${fileSize(traffic.value.optLong("upload"))} · 下载 ${fileSize(traffic.value.optLong("download"))}", style = MaterialTheme.typography.bodySmall)
            ClearAttachmentStorageRow()
            // Shown only when the server offers the drive. With the service enabled, the button
            // opens the drive; otherwise it clears any earlier enableError and opens the prompt.
            if (available.value) FilledTonalButton(
                { if (serviceEnabled.value == true) page.value = "drive" else { enableError.value = ""; enablePrompt.value = true } },
                Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(if (serviceEnabled.value == true) "打开 ZJRawCloud" else "启用 ZJRawCloud 云盘") }
        }
    }
    // Outside and after the when, so the prompt covers whichever view is current.
    if (enablePrompt.value) AlertDialog(
        onDismissRequest = { if (!enabling.value) enablePrompt.value = false },
        title = `ComposableSingletons$CloudStorageKt`.enableDriveTitle,
        text = {
            Column {
                Text("启用后可以把文件上传到个人云盘，并在需要时下载回手机。")
                if (enableError.value.isNotBlank()) Text(enableError.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                { scope.launch { cloudStorageSummaryEnable(enabling, token, { page.value = "drive" }, enablePrompt, enableError) } },
                enabled = !enabling.value,
                content = `ComposableSingletons$CloudStorageKt`.enableButtonText,
            )
        },
        dismissButton = { TextButton({ enablePrompt.value = false }, enabled = !enabling.value, content = `ComposableSingletons$CloudStorageKt`.cancelEnableButtonText) },
    )
    // Dismissing or closing sets properties to null, which removes the dialog on the next
    // composition.
    properties.value?.let { file ->
        AlertDialog(
            onDismissRequest = { properties.value = null },
            title = `ComposableSingletons$CloudStorageKt`.filePropertiesTitle,
            text = {
                Column {
                    Text(file.name)
                    Text("大小：${fileSize(file.bytes)}")
                    // The T of an ISO timestamp becomes a space, and everything from the first dot
                    // is dropped, so fractional seconds and any zone after them disappear. A
                    // timestamp with no dot keeps its zone suffix.
                    Text("上传时间：${file.createdAt.replace('T', ' ').substringBefore('.')}")
                }
            },
            // The download asks where to save first; the transfer then runs in the download list.
            confirmButton = {
                TextButton({ downloadFile.value = file; properties.value = null; save.launch(file.name) }, content = `ComposableSingletons$CloudStorageKt`.downloadButtonContent)
            },
            dismissButton = { TextButton({ properties.value = null }, content = `ComposableSingletons$CloudStorageKt`.closeButtonText) },
        )
    }
    // Closing is blocked while busy, and the buttons are disabled for the same reason.
    deleting.value?.let { file ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) deleting.value = null },
            title = `ComposableSingletons$CloudStorageKt`.deleteFileTitle,
            text = { Text("「${file.name}」将从云盘永久删除。") },
            confirmButton = {
                TextButton(
                    {
                        scope.launch {
                            // The action receives busy, the token, deleting and every refresh
                            // state, so it runs with the same values the page shows.
                            DeleteCloudFileAction(busy, file, token, deleting, available, loading, serviceEnabled, readOnly, files, quota, used, cloudBytes, attachmentBytes, traffic, error, status).delete()
                        }
                    },
                    enabled = !busy.value,
                    content = `ComposableSingletons$CloudStorageKt`.deleteButtonText,
                )
            },
            dismissButton = { TextButton({ deleting.value = null }, enabled = !busy.value, content = `ComposableSingletons$CloudStorageKt`.cancelDeleteButtonText) },
        )
    }
}
