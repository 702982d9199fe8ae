/*
 * Sends one picked image to a group conversation and reports its state through Compose
 * MutableState holders. It first saves the pending attachment expiry to the group's settings. It
 * then takes either the original uri or a compressed copy and records consent. Finally it hands
 * the file to the transfer call with a callback that writes progress text. busy stays true for the
 * whole run and is cleared in finally; other failures land in error and keep the dialog open.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.functions.Function1
import org.json.JSONObject

private suspend fun groupAttachmentSend(
    group: GroupRow,
    token: String,
    context: Context,
    account: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    uri: MutableState<String>,
    progress: MutableState<String>,
    allowDownload: MutableState<Boolean>
) {
    // Clearing error first means a retry never shows the previous failure's message.
    busy.value = true; error.value = ""
    try {
        // The group id is URL-encoded so it stays one query value; if this request throws, nothing
        // is uploaded.
        liveApiRequest("group-settings?conversationId=${URLEncoder.encode(group.id, "UTF-8")}", token, JSONObject().put("attachmentExpiry", PendingAttachmentOptions.expiry))
        // Only the compressed branch can throw here: a null from smallPhotoUri becomes an error the user
        // sees, while the original uri is passed through unchecked.
        val selected = if (PendingAttachmentOptions.original) uri.value else withContext(Dispatchers.IO) { smallPhotoUri(context, uri) } ?: throw IllegalStateException("图片压缩失败")
        val onProgress: (String) -> Unit = { value -> progress.value = value }
        AttachmentConsentPolicy.choose(context, account, true)
        // FileTransfer.send is resolved by name at runtime
        invokeObjectSuspend(
            "com.synonix.app.data.FileTransfer", "send",
            arrayOf<Class<*>>(Context::class.java, Uri::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType!!, Function1::class.java),
            arrayOf<Any?>(context, Uri.parse(selected), account, "group-attachments:${group.id}", token, group.id, "nas", allowDownload.value, onProgress)
        )
        // This runs only when the transfer returned without throwing, so a failed send leaves the
        // dialog in place for a retry.
        onDismiss()
    }
    catch (caught: CancellationException) { throw caught }
    catch (caught: Exception) { error.value = caught.message ?: "发送失败，文件已保留，可重试" }
    finally { busy.value = false }
}
