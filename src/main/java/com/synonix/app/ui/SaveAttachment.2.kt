package com.synonix.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveAttachment(context: Context, uri: Uri, file: File, attachmentProgress: MutableState<String>) {
    try {
        // The copy runs on the IO dispatcher; the success text is set only after it returns, and
        // any exception shows its message instead.
        withContext(Dispatchers.IO) { copyAttachment(context, uri, file) }
        attachmentProgress.value = "已另存为明文文件"
    } catch (exception: Exception) {
        attachmentProgress.value = "保存失败：${exception.message}"
    }
}
