/*
 * Two overloads write attachment content out, and each reports its outcome through a state value
 * instead of throwing. The first materializes the attachment from data into a file and copies it
 * to a chosen Uri; the second copies from a Uri into a File on the IO dispatcher.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.synonix.app.data.AttachmentCrypto
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun saveAttachment(context: Context, data: JSONObject, target: Uri, error: MutableState<String?>) {
        runCatching {
            // Only the first element of the pair returned by materialize is used, as the source
            // file read below.
            val temporary = AttachmentCrypto.materialize(context, data).first
            withContext(Dispatchers.IO) {
                // A null output stream becomes an exception, so it reaches error like any other
                // failure.
                context.contentResolver.openOutputStream(target)?.use { output -> FileInputStream(temporary).use { input -> input.copyTo(output) } } ?: throw IllegalStateException("无法保存文件")
            }
        }.onFailure { error.value = it.message ?: "下载失败" }
    }

internal suspend fun saveAttachment(context: Context, uri: Uri, file: File, attachmentProgress: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { copyAttachment(context, uri, file) }
        // The success text is set only after the copy returns without throwing.
        attachmentProgress.value = "已另存为明文文件"
    } catch (exception: Exception) {
        attachmentProgress.value = "保存失败：${exception.message}"
    }
}
