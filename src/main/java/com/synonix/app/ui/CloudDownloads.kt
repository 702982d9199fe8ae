/*
 * Tracks cloud downloads and uploads as one process-wide job list, saves it as JSON in shared
 * preferences, and shows it in a Compose manager screen. CloudDownloads holds the list in a
 * StateFlow. start and startUpload first call load, then add a "running" entry and save it. The
 * transfer then runs on an IO coroutine that sends throttled progress and speed through change and
 * ends by marking the entry completed or failed. The screen collects the flow, filters it by
 * account and direction, and retries a job by calling start or startUpload again with the entry's
 * id.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object CloudDownloads {
    /**
     * Transfers run here rather than in a screen's scope, so they keep going after the manager
     * screen closes; SupervisorJob stops one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Entries are kept in insertion order, oldest first, and start/startUpload cap the list at
     * 100.
     */
    private val state = MutableStateFlow<List<CloudDownload>>(emptyList())
    val entries = state.asStateFlow()
    /**
     * Read and set only inside the synchronized load, so preferences are parsed at most once per
     * process.
     */
    private var loaded = false

    @Synchronized
    fun load(context: Context) {
        // Later calls return at once, so jobs added after the first load are never replaced by the
        // stored copy.
        if (loaded) return
        loaded = true
        val prefs = context.getSharedPreferences("cloud_downloads", Context.MODE_PRIVATE)
        // Stored text that is not a JSON array gives an empty list instead of an exception.
        val array = runCatching { JSONArray(prefs.getString("jobs", "[]")) }.getOrDefault(JSONArray())
        state.value = buildList {
            for (i in 0 until array.length()) {
                // Each entry is parsed on its own, so one missing a required field (id, fileId,
                // name, bytes, uri or phase) is skipped and the rest still load.
                runCatching {
                    val entry = array.getJSONObject(i)
                    // A job that was running when the process ended cannot resume, so it is shown as interrupted.
                    add(CloudDownload(entry.getString("id"), CloudFile(entry.getString("fileId"), entry.getString("name"), entry.getLong("bytes"), ""), entry.getString("uri"), entry.getString("phase").let { if (it == "running") "interrupted" else it }, entry.optDouble("progress").toFloat(), entry.optString("error"), entry.optString("account"), entry.optString("direction", "download")))
                }
            }
        }
    }

    @Synchronized
    private fun save(context: Context) {
        // Speed is not written, so a reloaded entry has no stored speed; apply writes to disk in
        // the background.
        val array = JSONArray()
        state.value.forEach { item ->
            array.put(JSONObject().put("id", item.id).put("fileId", item.file.id).put("name", item.file.name).put("bytes", item.file.bytes).put("uri", item.uri).put("phase", item.phase).put("progress", item.progress).put("error", item.error).put("account", item.account).put("direction", item.direction))
        }
        context.getSharedPreferences("cloud_downloads", Context.MODE_PRIVATE).edit().putString("jobs", array.toString()).apply()
    }

    @Synchronized
    private fun change(context: Context, id: String, phase: String? = null, progress: Float? = null, error: String? = null, speed: Long? = null, file: CloudFile? = null, persistState: Boolean = false) {
        // A null argument keeps the current value, so a field cannot be cleared by passing null;
        // callers pass "" to clear the error. An id not in the list leaves the list unchanged.
        state.value = state.value.map { if (it.id == id) it.copy(phase = phase ?: it.phase, progress = progress ?: it.progress, error = error ?: it.error, speed = speed ?: it.speed, file = file ?: it.file) else it }
        // Progress ticks pass persistState = false and stay in memory; after a restart an entry
        // shows the progress from its last save.
        if (persistState) save(context)
    }

    fun start(context: Context, file: CloudFile, uri: Uri, token: String, account: String, retryId: String? = null) {
        val app = context.applicationContext
        load(app)
        // A retryId reuses the failed entry's id, so a retry replaces that row instead of adding
        // another.
        val id = retryId ?: UUID.randomUUID().toString()
        synchronized(this) {
            // The check and the insert share one lock, so two taps on retry cannot start the same
            // id twice.
            if (state.value.any { it.id == id && it.phase == "running" }) return
            // The old entry is removed and the new one appended, so a retried job moves to the
            // newest end; takeLast(100) drops the oldest beyond 100.
            state.value = (state.value.filterNot { it.id == id } + CloudDownload(id, file, uri.toString(), "running", account = account)).takeLast(100)
            save(app)
        }
        scope.launch {
            // sampleAt and sampleBytes hold the last reported point, and speed is measured over
            // the time since then.
            var sampleAt = SystemClock.elapsedRealtime()
            var sampleBytes = 0L
            runCatching {
                downloadCloudFile(app, uri, file, token) { percent ->
                    val now = SystemClock.elapsedRealtime()
                    // Report at most every 250 ms, plus the final update.
                    if (now - sampleAt >= 250 || percent >= 1f) {
                        val currentBytes = (file.bytes * percent).toLong()
                        // Example: bytes 10,000,000 and percent 0.5 give 5,000,000; with the last
                        // sample at 4,000,000 taken 500 ms earlier, speed = 1,000,000 * 1000 / 500
                        // = 2,000,000 bytes/s. coerceAtLeast(1) keeps a final update in the same
                        // millisecond from dividing by zero.
                        val speed = (currentBytes - sampleBytes) * 1000 / (now - sampleAt).coerceAtLeast(1)
                        sampleAt = now
                        sampleBytes = currentBytes
                        change(app, id, progress = percent.coerceIn(0f, 1f), speed = speed)
                    }
                }
            }.onSuccess {
                // error = "" clears a message left by an earlier failed attempt, because passing
                // null would keep it.
                change(app, id, phase = "completed", progress = 1f, error = "", persistState = true)
                // For downloads the invalidate call comes after the entry already shows as
                // completed, the reverse of the upload order.
                PageReadCache.invalidate(token, "cloud/files")
            }.onFailure {
                // An exception with no message falls back to a fixed failure text.
                change(app, id, phase = "failed", error = it.message ?: "下载失败", persistState = true)
            }
        }
    }

    fun startUpload(context: Context, uri: Uri, token: String, account: String, retryId: String? = null) {
        val app = context.applicationContext
        load(app)
        val id = retryId ?: UUID.randomUUID().toString()
        synchronized(this) {
            if (state.value.any { it.id == id && it.phase == "running" }) return
            // The placeholder file has size 0 until its metadata is read, so the screen shows an
            // indeterminate bar and no percent.
            state.value = (state.value.filterNot { it.id == id } + CloudDownload(id, CloudFile("", "正在读取文件", 0, ""), uri.toString(), "running", account = account, direction = "upload")).takeLast(100)
            save(app)
        }
        scope.launch {
            var sampleAt = SystemClock.elapsedRealtime()
            var sampleBytes = 0L
            var displayName = "文件"
            var displaySize = 0L
            runCatching {
                // If the query returns null or no row, the fallback name and size 0 stay; a null
                // SIZE column also gives 0.
                app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                    if (it.moveToFirst()) {
                        displayName = it.getString(0) ?: displayName
                        displaySize = if (it.isNull(1)) 0L else it.getLong(1)
                    }
                }
                // The descriptor length, when known, is more reliable than the reported size column.
                displaySize = runCatching { app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { n -> n >= 0 } } }.getOrNull() ?: displaySize
                // This is saved at once, so the real name survives a restart even if the upload
                // never finishes.
                change(app, id, file = CloudFile("", displayName, displaySize, ""), persistState = true)
                uploadCloudFile(app, uri, token, id, { current, total ->
                    val now = SystemClock.elapsedRealtime()
                    // current == total forces the last update out even when less than 250 ms has
                    // passed.
                    if (now - sampleAt >= 250 || current == total) {
                        val speed = (current - sampleBytes) * 1000 / (now - sampleAt).coerceAtLeast(1)
                        sampleAt = now
                        sampleBytes = current
                        // Example: current 3,000 of total 12,000 gives 0.25; a total of 0 or less
                        // gives 0 instead of dividing.
                        val progress = if (total > 0) (current.toFloat() / total).coerceIn(0f, 1f) else 0f
                        // A positive total from the uploader replaces the size read from the
                        // resolver, so the shown size matches the bytes counted.
                        change(app, id, progress = progress, speed = speed, file = CloudFile("", displayName, if (total > 0) total else displaySize, ""))
                    }
                }, { })
            }.onSuccess {
                // The server's file record replaces the placeholder, giving the entry its real id,
                // name, size and createdAt.
                val file = it.getJSONObject("file")
                // Dropped before the upload shows as done, so a list read as soon as it does has the new file.
                PageReadCache.invalidate(token, "cloud/files")
                change(app, id, phase = "completed", progress = 1f, error = "", file = CloudFile(file.getString("id"), file.getString("name"), file.getLong("bytes"), file.getString("createdAt")), persistState = true)
            }.onFailure {
                change(app, id, phase = "failed", error = it.message ?: "上传失败", persistState = true)
            }
        }
    }
}

@Composable
fun CloudDownloadManager(
    token: String,
    account: String,
    upload: Boolean = false,
    onAdd: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val actionError = remember { mutableStateOf("") }
    // Runs once each time the screen enters composition; a second load call does nothing.
    LaunchedEffect(Unit) { CloudDownloads.load(context) }
    val all by CloudDownloads.entries.collectAsState()
    // Only this account's jobs in this screen's direction are shown, reversed so the newest appear
    // first.
    val list = all
        .filter { it.account == account && it.direction == if (upload) "upload" else "download" }
        .reversed()
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.Default.ArrowBack, "返回") }
            Text(if (upload) "上传管理器" else "下载管理器", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (upload && onAdd != null) TextButton(onAdd) { Text("添加") }
        }
        if (list.isEmpty()) Text(
            if (upload) "暂无上传任务" else "暂无下载任务",
            Modifier.padding(vertical = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Holds the result of the last open, folder or share action; a null result turns into ""
        // and clears the message.
        if (actionError.value.isNotBlank()) Text(actionError.value, color = MaterialTheme.colorScheme.error)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by job id, so a retried entry that moves to the newest end keeps its
            // row identity.
            items(list, key = { it.id }) { item ->
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(item.file.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                        Text(when (item.phase) {
                            "running" -> (if (upload) "正在上传" else "正在下载") + if (item.file.bytes > 0) " · ${(item.progress * 100).toInt()}%" else ""
                            "completed" -> if (upload) "上传完成" else "下载完成"
                            "interrupted" -> "传输已中断，请重试"
                            else -> "传输失败"
                        }, style = MaterialTheme.typography.bodyMedium)
                        if (item.phase == "running") {
                            // A determinate bar needs a known size; otherwise progress would stay
                            // at 0, so an indeterminate bar is shown.
                            if (item.file.bytes > 0) LinearProgressIndicator({ item.progress }, Modifier.fillMaxWidth())
                            else LinearProgressIndicator(Modifier.fillMaxWidth())
                            // Shows the speed from the last throttled sample, in bytes per second.
                            Text(Formatter.formatFileSize(context, item.speed) + "/s", style = MaterialTheme.typography.bodySmall)
                        }
                        // The open, folder and share actions appear only on completed downloads.
                        if (!upload && item.phase == "completed") Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton({ actionError.value = downloadedFileAction(context, item, "open").orEmpty() }) { Text("打开", maxLines = 1) }
                            TextButton({ actionError.value = downloadedFileAction(context, item, "folder").orEmpty() }) { Text("文件夹", maxLines = 1) }
                            TextButton({ actionError.value = downloadedFileAction(context, item, "share").orEmpty() }) { Text("分享", maxLines = 1) }
                        }
                        // Shown in any phase with a non-blank error; completion clears it through
                        // error = "".
                        if (item.error.isNotBlank()) Text(item.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        // Retry is disabled when there is no token. It passes item.id, so start or
                        // startUpload replaces this row, and an upload rereads its metadata from
                        // the saved uri.
                        if (item.phase == "failed" || item.phase == "interrupted") TextButton(
                            enabled = token.isNotBlank(),
                            onClick = {
                                if (upload) {
                                    CloudDownloads.startUpload(context, Uri.parse(item.uri), token, account, item.id)
                                } else {
                                    CloudDownloads.start(context, item.file, Uri.parse(item.uri), token, account, item.id)
                                }
                            }
                        ) { Text("重试") }
                    }
                }
            }
        }
    }
}
