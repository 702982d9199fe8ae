/*
 * Shows a file's "name" field after a fixed prefix as row text, wrapped to at most two lines.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class AttachmentLabel(
    private val file: JSONObject,
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            text = "附件：${file.getString("name")}",
            maxLines = 2,
        )
    }
}
