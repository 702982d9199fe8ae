package com.synonix.app.ui

import android.content.Context
import android.net.Uri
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CloudDownloadManager(
    token: String,
    account: String,
    upload: Boolean = false,
    onAdd: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // One error slot is shared by every row, so it shows only the latest action's message.
    val actionError = remember { mutableStateOf("") }
    // Keyed on Unit, so the entries load once each time this screen enters composition.
    LaunchedEffect(Unit) { CloudDownloads.load(context) }
    val all by CloudDownloads.entries.collectAsState()
    // Keeps only this account's entries in the chosen direction, then reverses them so later
    // entries in CloudDownloads.entries appear at the top.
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
        if (actionError.value.isNotBlank()) Text(actionError.value, color = MaterialTheme.colorScheme.error)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list, key = { it.id }) { item ->
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(item.file.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                        // Any phase other than running, completed or interrupted, including an
                        // unknown one, is shown as a failure.
                        Text(when (item.phase) {
                            "running" -> (if (upload) "正在上传" else "正在下载") + if (item.file.bytes > 0) " · ${(item.progress * 100).toInt()}%" else ""
                            "completed" -> if (upload) "上传完成" else "下载完成"
                            "interrupted" -> "传输已中断，请重试"
                            else -> "传输失败"
                        }, style = MaterialTheme.typography.bodyMedium)
                        if (item.phase == "running") {
                            // When the size is 0 or less, a fraction cannot be computed, so an
                            // indeterminate bar is shown and the status line above omits the
                            // percentage.
                            if (item.file.bytes > 0) LinearProgressIndicator({ item.progress }, Modifier.fillMaxWidth())
                            else LinearProgressIndicator(Modifier.fillMaxWidth())
                            Text(Formatter.formatFileSize(context, item.speed) + "/s", style = MaterialTheme.typography.bodySmall)
                        }
                        // Only finished downloads get open, folder and share actions; uploads get
                        // none.
                        if (!upload && item.phase == "completed") Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // orEmpty turns a null result into an empty string, which clears the
                            // error line. Any other result is shown above the list until the next
                            // action.
                            TextButton({ actionError.value = downloadedFileAction(context, item, "open").orEmpty() }) { Text("打开", maxLines = 1) }
                            TextButton({ actionError.value = downloadedFileAction(context, item, "folder").orEmpty() }) { Text("文件夹", maxLines = 1) }
                            TextButton({ actionError.value = downloadedFileAction(context, item, "share").orEmpty() }) { Text("分享", maxLines = 1) }
                        }
                        if (item.error.isNotBlank()) Text(item.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        // Retry is disabled without a token. It reuses the entry's id and stored
                        // uri. A download retry also passes the file record.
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
