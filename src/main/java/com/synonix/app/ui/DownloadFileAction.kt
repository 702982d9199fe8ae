/*
 * Save action for one attachment: it records which file JSON is being saved, then opens the save
 * launcher with the file's name as the suggested input.
 */
package com.synonix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class DownloadFileAction(
    private val file: JSONObject,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val downloadFile: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // This is set before launching, so the shared state already holds this file when the
        // launcher returns a Uri.
        downloadFile.value = file
        save.launch(file.getString("name"))
    }
}
