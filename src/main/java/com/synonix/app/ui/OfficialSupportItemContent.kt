/*
 * Adds one lazy-list row per support message, coloured and labelled differently when "sender" is
 * "official", and shows its text, attachments, a note if a diagnostic log is attached, and a
 * trimmed timestamp. Image attachments also get a preview fetched with the token. Each
 * attachment's save button first stores the file object in the shared downloadFile state and then
 * launches the save launcher with the file name. Whatever handles the launcher's result must read
 * that state to know which file to download.
 */
package com.synonix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun LazyListScope.OfficialSupportItemContent(
    items: List<JSONObject>,
    token: String,
    save: ManagedActivityResultLauncher<String, Uri?>,
    downloadFile: MutableState<JSONObject?>,
) {
    items(items) { item ->
        Surface(shape = RoundedCornerShape(20.dp), color = if (item.optString("sender") == "official") MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (item.optString("sender") == "official") "技术支持" else "我的留言", style = MaterialTheme.typography.labelMedium)
                if (item.optString("text").isNotBlank()) Text(item.getString("text"))
                val files = item.optJSONArray("files")
                // A missing "files" array gives a count of zero, so the loop is skipped and the !!
                // below is reached only when the array exists.
                for (index in 0 until (files?.length() ?: 0)) {
                    val file = files!!.getJSONObject(index)
                    if (file.optString("mime").startsWith("image/")) {
                        SupportImagePreview(remote = file, token = token)
                    }
                    // The label shows size in whole KB by integer division, e.g. 1536 bytes shows
                    // as 1KB, and a missing size shows 0KB.
                    TextButton(onClick = {
                        // Remember the file, then let the user pick where to save it
                        downloadFile.value = file
                        save.launch(file.optString("name"))
                    }) { Text("${file.optString("name")} (${file.optLong("size") / 1024}KB) 保存") }
                }
                if (item.optJSONObject("diagnostic") != null) Text("已附诊断日志", style = MaterialTheme.typography.labelMedium)
                // For an ISO-style value, swapping T for a space and keeping 19 characters leaves
                // date and time to the second, dropping fractional seconds and any zone suffix.
                Text(item.getString("createdAt").replace('T', ' ').take(19), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
