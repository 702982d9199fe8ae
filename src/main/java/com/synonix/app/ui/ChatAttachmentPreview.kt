/*
 * Renders the chat attachment UI in Compose: a preview of a picked image before it is sent, an
 * in-chat card for a received attachment, and a full-screen viewer. The chat card loads in stages
 * inside one producer. It first fetches metadata through FileTransfer, then, for small images
 * only, receives the file and decodes it through SecureFile. Each stage is published into a single
 * AttachmentDisplay state. Download permission is the AND of the caller's flag and the server
 * metadata; when it is false, the card turns on ProtectScreen and drops the save button.
 * ChatImageViewer hands all viewing to AnimatedChatImageViewer, and OriginalChatImageViewer is the
 * static variant with pinch zoom.
 */
package com.synonix.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.synonix.app.data.FileTransfer
import com.synonix.app.data.ImageSizing
import com.synonix.app.data.SecureFile
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceIn

// 已选择但尚未安全发送的图片先本地缩尺寸；其他文件继续保持原样。

@Composable
fun SelectedAttachmentPreview(uri: Uri) {
    val context = LocalContext.current
    // The producer restarts when uri changes and starts from null, so the text fallback shows
    // while ImageSizing.preview runs and stays if it yields null.
    val bitmap by produceState<Bitmap?>(null, uri) { value = ImageSizing.preview(context, uri) }
    bitmap?.let {
        Image(it.asImageBitmap(), "待发送图片预览", Modifier.fillMaxWidth().heightIn(max = 280.dp), contentScale = ContentScale.Fit)
    } ?: Text("已选择附件，将加密发送。静态图片按小尺寸发送，其他文件保持原样。", style = MaterialTheme.typography.bodySmall)
}

@Composable
fun ChatAttachmentPreview(
    account: String, token: String, id: String, version: Int, storage: String, createdAt: String,
    allowDownload: Boolean, busy: Boolean, onOpen: () -> Unit, onSave: () -> Unit
) {
    val context = LocalContext.current
    // allowDownload is a key, so a changed flag reloads. The initial value already carries the
    // caller's flag, so protection applies before metadata arrives.
    val display by produceState(AttachmentDisplay(allowDownload = allowDownload), account, token, id, version, allowDownload) {
        // Cancellation is rethrown so a key change or leaving composition stops the work quietly.
        // Any other failure keeps whatever was already published and only adds the error text.
        try {
            // Only version 2 messages with non-blank credentials are looked up; anything else
            // keeps the initial display.
            if (version != 2 || account.isBlank() || token.isBlank()) return@produceState
            val meta = FileTransfer.describe(context, account, token, id)
            val name = meta.optString("name", "附件")
            val mime = meta.optString("mime")
            val size = meta.optLong("size")
            // A metadata entry without the allowDownload key counts as allowing download, but the
            // caller's false always wins.
            val effectiveAllow = allowDownload && meta.optBoolean("allowDownload", true)
            // Metadata is published before the image download, so the name and size appear while
            // the bytes still transfer.
            value = AttachmentDisplay(name = name, mime = mime, size = size, allowDownload = effectiveAllow)
            // The inline preview is limited to image MIME types up to 8,388,608 bytes. A missing
            // size reads as 0 and still qualifies.
            if (mime.startsWith("image/") && size <= 8L*1024L*1024L) {
                val local = FileTransfer.receive(context, account, token, id)
                val file = File(local.getString("localSecureFile"))
                val bmp = SecureFile.protectedImage(file)
                value = AttachmentDisplay(name, mime, size, bmp, allowDownload = effectiveAllow)
            }
        } catch (error: CancellationException) { throw error }
        catch (_: Exception) { value = value.copy(error = "预览暂不可用，可点开重试") }
    }
    // Protection is driven by the merged flag, so it turns on as soon as either side forbids
    // download.
    ProtectScreen(!display.allowDownload)
    display.bitmap?.let { bmp ->
        Image(
            bmp.asImageBitmap(), "聊天图片预览",
            roundChatImage(Modifier.widthIn(max = 160.dp).heightIn(max = 160.dp).clickable(enabled = !busy, onClick = onOpen)),
            contentScale = ContentScale.Fit
        )
    }
    Text(display.name, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
    // Sizes under 1 MiB round up to whole KB, for example 1500 bytes gives (1500+1023)/1024 = 2
    // KB. Larger sizes show one decimal, for example 3,145,728 gives 3.0 MB. String.format uses
    // the default locale, so the decimal separator may differ.
    if (display.size > 0) Text(if (display.size < 1_048_576) "${(display.size + 1023) / 1024} KB" else String.format("%.1f MB", display.size / 1_048_576.0), style = MaterialTheme.typography.labelSmall)
    // NAS copies count as expired once createdAt plus 2,592,000 seconds (30 days) has passed. An
    // unparsable timestamp counts as not expired.
    val serverExpired = storage == "nas" && runCatching { Instant.parse(createdAt).plusSeconds(30L*24*60*60).toEpochMilli() <= System.currentTimeMillis() }.getOrDefault(false)
    Text(
        when {
            serverExpired -> "服务器保留期已到；本机副本不受影响"
            storage == "nas" -> "服务器保存"
            else -> "仅两端保存 · 15 分钟内领取"
        },
        style = MaterialTheme.typography.labelSmall
    )
    if (display.error.isNotBlank()) Text(display.error, style = MaterialTheme.typography.labelSmall)
    TextButton(onClick = onOpen, enabled = !busy) {
        Text(
            when {
            busy -> "处理中…"
            display.mime.startsWith("image/") -> "查看图片"
            else -> "打开附件"
            }
        )
    }
    // With download forbidden, the save action is replaced by a notice instead of being shown
    // disabled.
    if (display.allowDownload) TextButton(onClick = onSave, enabled = !busy) { Text("另存到…") }
    else Text("禁止下载 · 禁止另存及外部打开 · 图片防截屏", style = MaterialTheme.typography.labelSmall)
}

fun roundChatImage(modifier: Modifier): Modifier = modifier.clip(RoundedCornerShape(16.dp))

// 全屏查看静态大图，支持双指缩放与平移。
@Composable
fun OriginalChatImageViewer(file: File, encrypted: Boolean = false, secure: Boolean = false, onClose: () -> Unit) {
    val context = LocalContext.current
    // loaded is set in finally, so both success and failure end the spinner. A null bitmap after
    // loading then shows the failure text.
    var loaded by remember(file) { mutableStateOf(false) }
    val bitmap by produceState<Bitmap?>(null, file) {
        try {
            // Encrypted files are decoded through SecureFile; plain files go through ImageSizing
            // via a file Uri.
            value = if (encrypted) SecureFile.protectedImage(file, 1800)
            else ImageSizing.preview(context, Uri.fromFile(file), 1800)
        } finally { loaded = true }
    }
    // Zoom and pan are keyed on file, so opening another image starts unzoomed and centred.
    var scale by remember(file) { mutableFloatStateOf(1f) }
    var x by remember(file) { mutableFloatStateOf(0f) }
    var y by remember(file) { mutableFloatStateOf(0f) }
    // SecureOn blocks screenshots of the dialog window, while Inherit follows the host window.
    // Turning off the platform default width lets the dialog fill the screen.
    val properties = DialogProperties(
        securePolicy = if (secure) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit,
        usePlatformDefaultWidth = false
    )
    Dialog(onDismissRequest = onClose, properties = properties) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
                bitmap?.let { ready ->
                    Image(
                        ready.asImageBitmap(), "图片大图，可双指缩放",
                        Modifier.fillMaxSize()
                            .pointerInput(file) {
                                // Scale is clamped to 1–5 before the offsets are computed. At
                                // scale 1 the offsets snap to 0; otherwise each axis is clamped to
                                // ±2000. Example: at scale 2, a zoom of 0.4 gives 0.8, which
                                // clamps to 1 and recentres the image.
                                detectTransformGestures { _, pan, zoom, _ ->
                                    scale = (scale * zoom).coerceIn(1f, 5f)
                                    x = if (scale == 1f) 0f else (x + pan.x).coerceIn(-2000f, 2000f)
                                    y = if (scale == 1f) 0f else (y + pan.y).coerceIn(-2000f, 2000f)
                                }
                            }
                            .graphicsLayer { scaleX = scale; scaleY = scale; translationX = x; translationY = y },
                        contentScale = ContentScale.Fit
                    )
                } ?: if (loaded) Text(if (secure) "无法预览此图片，且发送方禁止下载" else "无法预览此图片，可关闭后另存为查看", Modifier.align(Alignment.Center)) else CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The close button is declared after the image, so it draws on top and stays
                // reachable while zoomed.
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart)) { Icon(Icons.Default.Close, "关闭") }
            }
        }
    }
}

// 聊天图片查看统一交给支持动图的查看器。
@Composable
fun ChatImageViewer(file: File, encrypted: Boolean = false, secure: Boolean = false, onClose: () -> Unit) {
    // Every chat image, static or animated, opens through this single entry point.
    AnimatedChatImageViewer(file, encrypted, secure, onClose)
}
