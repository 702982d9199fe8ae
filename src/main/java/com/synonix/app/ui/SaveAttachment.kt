package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun saveAttachment(context: Context, data: JSONObject, target: Uri, error: MutableState<String?>) {
        // Failures are reported through error, never thrown; a failure without a message gets the
        // fallback text.
        runCatching {
            val temporary = materializedChatFile(nativeSuspend("com.synonix.app.data.AttachmentCrypto", "materialize", arrayOf<Class<*>>(Context::class.java, JSONObject::class.java), arrayOf<Any>(context, data)))
            withContext(Dispatchers.IO) {
                // A null stream is turned into an exception so it also reaches onFailure.
                context.contentResolver.openOutputStream(target)?.use { output -> FileInputStream(temporary).use { input -> input.copyTo(output) } } ?: throw IllegalStateException("无法保存文件")
            }
        }.onFailure { setError(error, it.message ?: "下载失败") }
    }
