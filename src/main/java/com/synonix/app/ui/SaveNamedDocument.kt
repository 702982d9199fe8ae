/*
 * Defines an activity-result contract that opens the system create-document picker with a
 * suggested file name and returns the chosen URI, or null if the user cancels.
 */
package com.synonix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

class SaveNamedDocument : ActivityResultContract<String, Uri?>() {
    override fun createIntent(context: android.content.Context, input: String): Intent {
        // For example, "Report.tar.GZ" gives "gz", and a name with no dot gives an empty
        // extension.
        val extension = input.substringAfterLast('.', "").lowercase(java.util.Locale.ROOT)
        // When the platform map has no entry, a small table covers the listed extensions and
        // everything else becomes octet-stream.
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: when (extension) {
                "md", "log", "yml", "yaml" -> "text/plain"
                "csv" -> "text/csv"
                else -> "application/octet-stream"
            }
        return Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, input)
    }
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? = if (resultCode == android.app.Activity.RESULT_OK) intent?.data else null
}
