/*
 * Shows an image attachment in a chat as a blurred thumbnail that opens a full viewer when tapped,
 * and treats timed attachments from other senders as view-once. receivePreview fetches the
 * attachment through a reflective call into a transfer object, then decodes it straight from disk
 * or through a protected-image call when a secure copy exists. The composable keeps its preview,
 * loading, error, mime and viewing state under an account|id key and passes those states to load
 * helpers. For view-once items it reads the seen flag from shared preferences, and it closes the
 * viewer after the expiry delay.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The progress callback does nothing. A non-blank localSecureFile wins over localFile and sets the
 * returned encrypted flag. The call fails through check when the path is not a file, and through
 * error when decoding yields null.
 */
internal suspend fun receivePreview(context: Context, account: String, token: String, id: String): ImagePreview {
    val progress: (String) -> Unit = { }
    // The argument classes must match the target's parameters exactly. invokeObjectSuspend appends
    // the continuation, and a result that is not a JSONObject throws here.
    val received = invokeObjectSuspend("com.synonix.app.data.FileTransfer", "receive", arrayOf(Context::class.java, String::class.java, String::class.java, String::class.java, Function1::class.java), arrayOf(context, account, token, id, progress)) as JSONObject
    val secure = received.optString("localSecureFile")
    // For example, a blank localSecureFile with localFile "/x.jpg" gives "/x.jpg". If both are
    // blank, File("") is not a file and the check below fails.
    val path = secure.ifBlank { received.optString("localFile") }
    val file = File(path)
    check(file.isFile) { "图片尚未下载完成" }
    val bitmap = if (secure.isBlank()) withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) } else invokeObjectSuspend("com.synonix.app.data.SecureFile", "protectedImage", arrayOf(File::class.java, Int::class.javaPrimitiveType!!), arrayOf(file, 512)) as? Bitmap
    return ImagePreview(bitmap ?: error("图片格式暂不支持"), file, secure.isNotBlank())
}

@Composable
fun SecureAttachmentPreview(account: String, token: String, id: String, version: Int, storage: String, createdAt: String, allowDownload: Boolean, busy: Boolean, onOpen: () -> Unit, onSave: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both the state remembers and the ImagePreviews cache use this key, so changing the account
    // or the id resets every state here.
    val key = "$account|$id"
    val expiryMode = attachmentExpiryMode(id)
    // Attachments this account sent itself are never view-once.
    val viewOnce = expiryMode != "off" && attachmentSender(id) != account
    val seenPrefs = remember { context.getSharedPreferences("timed_attachment_views", Context.MODE_PRIVATE) }
    // A view-once item starts expired only if the preferences already record it as seen under this
    // key.
    val expiredState = remember(key) { mutableStateOf(viewOnce && seenPrefs.getBoolean(key, false)) }
    var expired by expiredState
    // View-once items skip the cache and start empty, so only a tap can load them.
    val previewState = remember(key) { mutableStateOf(if (viewOnce) null else ImagePreviews.values[key]) }
    var preview by previewState
    // "image/" here marks that a cached preview already exists.
    val mimeState = remember(key) { mutableStateOf(if (preview != null) "image/" else "") }
    val mime by mimeState
    val loadingState = remember(key) { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember(key) { mutableStateOf("") }
    val error by errorState
    val viewingState = remember(key) { mutableStateOf(false) }
    var viewing by viewingState
    var attempt by remember(key) { mutableStateOf(0) }
    // A tap loads and opens; the automatic load below only fetches the preview.
    suspend fun loadAttachment() =
        openSecureAttachmentPreview(context, account, token, id, viewOnce, key, seenPrefs, onOpen, loadingState, expiredState, errorState, mimeState, previewState, viewingState)
    LaunchedEffect(key, attempt) {
        // The automatic load runs only for items that are not view-once. Changing attempt reruns
        // it.
        if (!expired && preview == null && !viewOnce) secureAttachmentPreviewLoad(context, account, token, id, viewOnce, key, seenPrefs, onOpen, loadingState, expiredState, errorState, mimeState, previewState, viewingState, false)
    }
    // Closing a view-once viewer marks the item expired and drops its bitmap, so it cannot reopen.
    fun closeViewer() { viewing = false; if (viewOnce) { expired = true; preview = null } }
    LaunchedEffect(viewing) {
        if (viewing && viewOnce) {
            // An unknown mode maps to 0, and then the viewer never closes on a timer. For "15s",
            // the delay is 15000 ms.
            val imageExpirySeconds = when (expiryMode) { "10s" -> 10; "15s" -> 15; "1m" -> 60; else -> 0 }
            if (imageExpirySeconds > 0) { delay(imageExpirySeconds * 1000L); closeViewer() }
        }
    }
    Column(Modifier.widthIn(max = 240.dp).padding(top = 6.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        val image = preview?.bitmap
        // The 200 dp width is scaled by the bitmap's aspect ratio and the result is clamped. A
        // 400x300 bitmap gives 150 dp, and a 100x1000 bitmap gives 2000, clamped to 220 dp.
        // coerceAtLeast(1) prevents division by zero.
        val safeHeight = image?.let { (it.height * 200f / it.width.coerceAtLeast(1)).coerceIn(72f, 220f).dp } ?: 140.dp
        // The tap checks its cases in order: an existing preview opens the viewer, an image or
        // unknown type loads, and any other known type calls onOpen.
        Box(Modifier.width(200.dp).height(safeHeight).clip(RoundedCornerShape(16.dp)).clickable(enabled = !loading && !busy && !expired) { scope.launch { when { expired -> loadAttachment(); preview != null -> viewing = true; mime == "image/" -> loadAttachment(); mime.isNotBlank() -> onOpen(); else -> loadAttachment() } } }, contentAlignment = Alignment.Center) {
            // The thumbnail is always blurred, so the sharp image appears only in the viewer.
            if (image != null) Image(image.asImageBitmap(), "聊天图片，点按查看", Modifier.fillMaxSize().blur(9.dp), contentScale = ContentScale.Fit)
            else if (loading) CircularProgressIndicator(Modifier.size(24.dp))
            else Icon(if (mime.isNotBlank() && !mime.startsWith("image/")) Icons.Rounded.InsertDriveFile else Icons.Rounded.Image, if (expired) "附件已失效" else "点按附件", Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (expired) Text("附件已失效", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else if (error.isNotBlank()) Text(error, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
    }
    // The viewer gets the inverse of allowDownload and closes through closeViewer, which applies
    // the expiry rules.
    if (viewing && preview != null) ChatImageViewer(preview!!.file, preview!!.encrypted, !allowDownload, ::closeViewer)
}
// Calls a suspend function of a Kotlin object by reflection, appending the current continuation
suspend fun invokeObjectSuspend(type: String, name: String, types: Array<Class<*>>, args: Array<Any?>): Any? = suspendCoroutineUninterceptedOrReturn { continuation ->
    val owner = Class.forName(type)
    // The target must end in a Continuation parameter, as compiled Kotlin suspend functions do. If
    // the method suspends, its COROUTINE_SUSPENDED return passes through to the caller unchanged.
    val method = owner.getMethod(name, *types, Continuation::class.java)
    // A Kotlin object's singleton is read from its static INSTANCE field. Unwrapping
    // InvocationTargetException lets callers catch the original exception.
    try { method.invoke(owner.getField("INSTANCE").get(null), *args, continuation) } catch (error: InvocationTargetException) { throw error.cause ?: error }
}
fun imageBubbleColor(row: Any, color: Color): Color = if (isMediaRow(row)) Color.Transparent else color
fun imageBubblePadding(row: Any, padded: Modifier): Modifier = if (isMediaRow(row)) Modifier else padded
/**
 * A row counts as media when its getAttachmentId returns a non-blank string. Any reflection
 * failure yields false.
 */
private fun isMediaRow(row: Any): Boolean = runCatching { (row.javaClass.getMethod("getAttachmentId").invoke(row) as? String).orEmpty().isNotBlank() }.getOrDefault(false)
/**
 * This uses the same account|id key that the composable reads its cached preview from.
 */
fun forgetAttachmentPreview(account: String, id: String) { ImagePreviews.values.remove("$account|$id") }
/**
 * Accepts a File, or a Pair whose first element is a File. Anything else fails with error.
 */
fun materializedChatFile(value: Any?): File = when (value) { is File -> value; is Pair<*, *> -> value.first as? File ?: error("附件文件无法读取"); else -> error("附件文件无法读取") }
