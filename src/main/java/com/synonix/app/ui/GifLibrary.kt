/*
 * Keeps a private folder of GIFs for the user and shows animated chat images.
 * RegisterGifAttachment stores three shared states in GifAttachmentTarget, and selectGifAttachment
 * later writes to them when a GIF is chosen. GifLibrary imports picked documents into app storage
 * after they pass limitedGifBytes and isGifBytes, then lists, previews and deletes them.
 * AnimatedChatImageViewer decides whether a chat file is a GIF. If it is, it reads the file
 * through the same size limit; if not, it hands the file to another viewer that is looked up by
 * name.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.text.Charsets

/**
 * This must run before selectGifAttachment, because it fills the shared slots that function
 * writes. Each state is cast to hold any value, and the type is not checked.
 */
@Suppress("UNCHECKED_CAST")
fun RegisterGifAttachment(pending: MutableState<*>, approved: MutableState<*>, download: MutableState<*>){GifAttachmentTarget.pending=pending as MutableState<Any?>;GifAttachmentTarget.approved=approved as MutableState<Any?>;GifAttachmentTarget.download=download as MutableState<Any?>}
/**
 * Throws if no pending state has been registered, while the download and approved states are
 * skipped when absent. Pending is written last, after both flags are set.
 */
fun selectGifAttachment(uri: Uri){val pending=GifAttachmentTarget.pending?: error("请重新打开聊天后重试");GifAttachmentTarget.download?.value=true;GifAttachmentTarget.approved?.value=false;pending.value=uri.toString()}
/**
 * Reads the whole stream in 8192-byte chunks and throws before any write that would pass
 * 2*1024*1024 = 2,097,152 bytes. A stream of exactly that size is returned, and one more byte
 * throws. An empty stream gives an empty array.
 */
internal fun InputStream.limitedGifBytes(): ByteArray=ByteArrayOutputStream().also{output->val buffer=ByteArray(8192);while(true){val count=read(buffer);if(count<0)break;if(output.size()+count>2*1024*1024)error("GIF 不能超过 2 MB");output.write(buffer,0,count)}}.toByteArray()
/**
 * Returns true only when there are at least six bytes and they read, as ASCII, one of the two GIF
 * signatures. A 3-byte input returns false without building any string.
 */
fun isGifBytes(bytes: ByteArray)=bytes.size>=6&&(String(bytes,0,6,Charsets.US_ASCII)=="GIF87a"||String(bytes,0,6,Charsets.US_ASCII)=="GIF89a")
/**
 * Shows a dialog listing the GIFs saved in the app's files directory. The user can import new
 * ones, use one through onSelected or delete one. onFile is a separate action passed back to the
 * caller.
 */
@Composable
fun GifLibrary(onDismiss: () -> Unit, onFile: () -> Unit, onSelected: (Uri) -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // Created once per composition. The file list reads the folder only at first composition;
    // after that, only import and delete change it.
    val directory = remember { java.io.File(context.filesDir, "custom-gifs").apply { mkdirs() } }
    // Only lower-case .gif extensions count, which matches the names given to imported files. If
    // listFiles returns null, the list is empty.
    var files by remember { mutableStateOf(directory.listFiles()?.filter { it.extension == "gif" }.orEmpty()) }
    // When deleteTarget is not null, the confirmation dialog at the end of this function opens.
    var error by remember { mutableStateOf("") }; var deleteTarget by remember { mutableStateOf<File?>(null) }
    // Copies the picked document into the custom GIF directory
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) scope.launch { runCatching { withContext(Dispatchers.IO) { val bytes = checkNotNull(context.contentResolver.openInputStream(uri)).use { it.limitedGifBytes() }; check(isGifBytes(bytes)); File(directory, "${System.currentTimeMillis()}.gif").apply { writeBytes(bytes) } } }.onSuccess { files = files + it; error = "" }.onFailure { error = it.message ?: "GIF 打开失败" } } }
    // Each row is keyed on its file, so its GIF view stays with that file when an earlier one is deleted.
    AlertDialog(onDismissRequest = onDismiss, title = { gifSectionTitle() },
        text = { Column { TextButton(onFile){ gifPickHint() }; TextButton({ picker.launch(arrayOf("image/gif")) }){importGifLabel()}; if(files.isEmpty())Text("暂无自定义 GIF",style=MaterialTheme.typography.bodySmall); Column(Modifier.heightIn(max=300.dp).verticalScroll(rememberScrollState())){files.forEach{file-> key(file){ Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){ AndroidView({GifMovieView(it, runCatching{file.inputStream().use{s->s.limitedGifBytes()}}.getOrDefault(ByteArray(0)))},Modifier.size(88.dp).clickable{onSelected(Uri.fromFile(file))}); Column { TextButton({ onSelected(Uri.fromFile(file)) }){ useLabel() }; TextButton({ deleteTarget=file }){ deleteLabel() } } } } }}; if(error.isNotBlank())Text(error,color=MaterialTheme.colorScheme.error) } },
        confirmButton = { TextButton(onClick = onDismiss) { gifCloseLabel() } })
    // Confirming deletes the file, drops it from the list by equality and clears deleteTarget,
    // which closes this dialog. Dismissing only clears deleteTarget.
    deleteTarget.let{file-> if(file!=null)AlertDialog(onDismissRequest={deleteTarget=null},title={confirmDeleteGifText()},confirmButton={TextButton({file.delete();files=files.filterNot{it==file};deleteTarget=null}){confirmDeleteLabel()}},dismissButton={TextButton({deleteTarget=null}){cancelLabel()}}) }
}

/**
 * Full-screen viewer that animates GIF attachments and passes any other image to
 * OriginalChatImageViewer.
 */
@Composable
fun AnimatedChatImageViewer(file: File, encrypted: Boolean, secure: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // SecureFile is resolved by name at runtime
    val header = remember(file) { runCatching { if (encrypted) { val secureFile = Class.forName("com.synonix.app.data.SecureFile"); secureFile.getMethod("header", File::class.java).invoke(secureFile.getField("INSTANCE").get(null), file) as JSONObject } else null }.getOrNull() }
    // An encrypted file counts as a GIF by its header mime or its header name, compared
    // case-insensitively, so "A.GIF" matches. A plain file counts by its extension alone.
    val isGif = header?.optString("mime") == "image/gif" || header?.optString("name").orEmpty().endsWith(".gif", true) || (!encrypted && file.extension.equals("gif", true))
    if (!isGif) {
        // The method is looked up with the four viewer arguments plus a Composer and two ints. The
        // call below passes the current composer and 0 for both ints.
        val fallback = remember { Class.forName("com.synonix.app.ui.ChatAttachmentPreviewKt").getMethod("OriginalChatImageViewer", File::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, kotlin.jvm.functions.Function0::class.java, Composer::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType) }
        fallback.invoke(null, file, encrypted, secure, onClose, currentComposer, 0, 0); return
    }
    // bytes resets when the file changes. error is not keyed, so a message from an earlier file
    // stays.
    var bytes by remember(file) { mutableStateOf<ByteArray?>(null) }; var error by remember { mutableStateOf("") }
    // Reads on the IO dispatcher with the same 2 MB limit. For an encrypted file, a null header
    // throws first, and that failure becomes the error text.
    LaunchedEffect(file) { runCatching { withContext(Dispatchers.IO) { if (encrypted) { checkNotNull(header); val secureFile = Class.forName("com.synonix.app.data.SecureFile"); (secureFile.getMethod("openInput", File::class.java).invoke(secureFile.getField("INSTANCE").get(null), file) as InputStream).use{it.limitedGifBytes()} } else file.inputStream().use{it.limitedGifBytes()} } }.onSuccess{bytes=it}.onFailure{error=it.message ?: "GIF 打开失败"} }
    // SecureOn sets the window's secure flag when secure is true; otherwise the parent's policy is
    // inherited. The dialog spans the full width instead of the platform default.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(securePolicy = if (secure) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit, usePlatformDefaultWidth = false)) {
        // Shows the animation once bytes are loaded. A spinner shows while there are neither bytes
        // nor an error, and after a failure the error text replaces it.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.inverseSurface) { Column(Modifier.fillMaxSize().padding(16.dp)) { TextButton(onClose){ closeLabel() }; bytes?.let { AndroidView({ viewContext -> GifMovieView(viewContext, bytes!!) }, Modifier.fillMaxWidth().weight(1f)) } ?: if (error.isBlank()) CircularProgressIndicator() else Text(error, color = MaterialTheme.colorScheme.inverseOnSurface) } }
    }
}
