/*
 * Imports a GIF on the IO dispatcher, then reloads the list from dir's .gif files; any failure's
 * message goes to error instead.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importPickedGif(dir: File, context: Context, uri: Uri, files: MutableState<List<File>>, error: MutableState<String>) {
    runCatching {
        withContext(Dispatchers.IO) { importGifFile(context, uri, dir, files) }
        // A null listing becomes an empty list.
        files.value = dir.listFiles()?.filter { it.extension == "gif" }.orEmpty()
    }.onFailure { error.value = it.message ?: "导入失败" }
}
