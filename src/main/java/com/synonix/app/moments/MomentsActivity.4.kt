package com.synonix.app.moments

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.MomentPrivateActivity
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

// Draws one moment: its image, avatar, actions, comments and dialogs.
@Composable
private fun MomentCard(
    item: MomentItem,
    bitmap: ImageBitmap?,
    avatarBitmap: ImageBitmap?,
    onLoadImage: () -> Unit,
    onLoadAvatar: () -> Unit,
    onOpenImage: () -> Unit,
    onLike: () -> Unit,
    onComment: suspend (String) -> String,
    onDelete: (() -> Unit)?,
    onHide: (() -> Unit)?,
    onReport: (() -> Unit)?,
    onPermission: ((Boolean) -> Unit)? = null,
    onSubscribe: (() -> Unit)? = null,
    onAudience: ((String) -> Unit)? = null,
    onOpenAvatar: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on the moment id and image version, so a replaced image is blurred again when the item
    // is marked blurred. An unblurred item starts revealed.
    val revealed = remember(item.id, item.imageVersion) { mutableStateOf(!item.blurred) }
    val commentInputVisible = remember(item.id) { mutableStateOf(true) }
    // Saveable and keyed on the id, so the draft survives recreation but is not carried to a
    // different moment.
    val draft = rememberSaveable(item.id) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val sending = remember(item.id) { mutableStateOf(false) }
    val error = remember(item.id) { mutableStateOf("") }
    val deleteConfirmVisible = remember(item.id) { mutableStateOf(false) }
    val moreMenuVisible = remember(item.id) { mutableStateOf(false) }
    // Runs again whenever the id or image version changes, which asks for the new bitmap. Until it
    // arrives a spinner is shown.
    LaunchedEffect(item.id, item.imageVersion) { onLoadImage() }
    // Keyed on the author account and avatar version rather than the moment id, so a new avatar
    // version triggers a reload.
    LaunchedEffect(item.account, item.avatarVersion) { onLoadAvatar() }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(modifier = Modifier.fillMaxWidth()) {
                if (item.hasImage) {
                    // Height is floored at 1 to avoid dividing by zero, and the ratio is clamped
                    // to 0.25..4. For example, 300x3000 gives 0.1, which becomes 0.25, and 1200x0
                    // gives 1200, which becomes 4.
                    val ratio = (item.imageWidth.toFloat() / item.imageHeight.coerceAtLeast(1)).coerceIn(0.25f, 4f)
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(ratio).clickable { revealed.value = true; onOpenImage() },
                        contentAlignment = Alignment.Center
                    ) {
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap,
                                contentDescription = "动态图片",
                                modifier = Modifier.fillMaxSize().then(if (revealed.value) Modifier else Modifier.blur(22.dp)),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                        if (!revealed.value) Text("点按查看", color = MaterialTheme.colorScheme.onPrimaryContainer)
                    }
                }
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (avatarBitmap != null) {
                        Image(
                            bitmap = avatarBitmap,
                            contentDescription = "作者头像",
                            modifier = Modifier.size(26.dp).clickable { onOpenAvatar?.invoke() },
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Only another user's handle is tappable. It passes the account, handle and
                    // moment id to MomentPrivateActivity.
                    Text(
                        "来自${item.handle}",
                        modifier = Modifier.padding(start = 6.dp).then(if (!item.mine) Modifier.clickable { context.startActivity(Intent(context, MomentPrivateActivity::class.java).putExtra("account", item.account).putExtra("name", item.handle).putExtra("momentId", item.id)) } else Modifier),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // createdAt is read as epoch milliseconds and shown in the device locale's short date
            // format.
            Text("日期：${DateFormat.getDateInstance(DateFormat.SHORT).format(Date(item.createdAt))}", style = MaterialTheme.typography.labelSmall)
            Text("赞量：${item.likeCount}", style = MaterialTheme.typography.labelSmall)
            // Any audience value other than "public" is labelled as a friends moment. The settings
            // dialog can only be opened when onAudience is supplied.
            Text(if (item.audience == "public") "这是公开动态" else "这是好友动态", modifier = if (onAudience != null) Modifier.clickable { moreMenuVisible.value = true } else Modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        if (item.caption.isNotBlank()) {
            Text(item.caption, modifier = Modifier.padding(top = 6.dp, bottom = 24.dp), style = MaterialTheme.typography.bodyLarge)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // The two fixed buttons share width equally. The optional subscribe button takes a 1.3
            // share.
            FilledTonalButton(onClick = onLike, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(if (item.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, contentDescription = null, modifier = Modifier.size(17.dp))
                Text("点赞", style = MaterialTheme.typography.labelMedium)
            }
            FilledTonalButton(onClick = { commentInputVisible.value = true }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(Icons.Rounded.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(17.dp))
                Text("评论 ${item.comments.size}", style = MaterialTheme.typography.labelMedium)
            }
            if (onSubscribe != null) {
                Button(onClick = onSubscribe, modifier = Modifier.weight(1.3f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                    Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(17.dp))
                    Text(if (item.subscribed) "已订阅" else "订阅动态", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        Text("评论区 · ${item.comments.size}", style = MaterialTheme.typography.titleMedium)
        if (item.comments.isEmpty()) Text("暂无评论，来发表第一条评论吧", modifier = Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        item.comments.forEach { comment ->
            Surface(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(comment.handle, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    Text(comment.text, style = MaterialTheme.typography.bodyMedium)
                    Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(comment.createdAt)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        if (commentInputVisible.value) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { if (it.length <= 300) draft.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = !sending.value,
                label = { Text("写评论") },
                supportingText = { Text("${draft.value.length}/300") },
                maxLines = 5,
                minLines = 2
            )
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Sending is set before the coroutine starts, which disables both the field and this
            // button. Double taps therefore cannot send twice.
            Button(
                onClick = {
                    sending.value = true
                    error.value = ""
                    scope.launch {
                        // The draft is read inside the coroutine, but the field is disabled while
                        // sending, so it cannot change before this read. The returned string is
                        // not used.
                        runCatching { onComment(draft.value) }
                            .onSuccess { draft.value = "" }
                            .onFailure { error.value = it.message ?: "评论发送失败" }
                        // Cleared after either outcome, which re-enables input.
                        sending.value = false
                    }
                },
                enabled = draft.value.isNotBlank() && !sending.value
            ) {
                Text(if (sending.value) "正在发送…" else "发送评论")
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The hide and delete actions appear only when their callbacks are supplied.
            if (onHide != null) Button(onClick = onHide, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("不看访客") }
            if (onDelete != null) OutlinedButton(onClick = { deleteConfirmVisible.value = true }) { Text("删除") }
        }
        if (onReport != null) Surface(onClick = onReport, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) { Text("举报") }
        // Delete runs only from the confirm button. The dialog is closed before onDelete is
        // called.
        if (deleteConfirmVisible.value) AlertDialog(onDismissRequest = { deleteConfirmVisible.value = false }, confirmButton = { TextButton(onClick = { deleteConfirmVisible.value = false; onDelete?.invoke() }) { Text("删除") } }, dismissButton = { TextButton(onClick = { deleteConfirmVisible.value = false }) { Text("取消") } }, title = { Text("删除动态") }, text = { Text("确定删除这条动态吗？") })
        // The permission entry sends the opposite of the current allowDownload. Every choice
        // closes the dialog after invoking its callback.
        if (moreMenuVisible.value) AlertDialog(
            onDismissRequest = { moreMenuVisible.value = false },
            confirmButton = { TextButton(onClick = { moreMenuVisible.value = false }) { Text("取消") } },
            title = { Text("动态设置") },
            text = { Column { if (onPermission != null) { TextButton(onClick = { onPermission(!item.allowDownload); moreMenuVisible.value = false }) { Text(if (item.allowDownload) "关闭图片下载许可" else "允许下载图片") } }; TextButton(onClick = { onAudience?.invoke("public"); moreMenuVisible.value = false }) { Text("设置为公开动态") }; TextButton(onClick = { onAudience?.invoke("friends"); moreMenuVisible.value = false }) { Text("设置为好友动态") } } }
        )
    }
}
