/*
 * Shows a preview of the picked attachment when its Uri string is non-blank, and a switch for
 * whether members may download it. Both states belong to the caller.
 */
package com.synonix.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The picked file, and whether members may also open or save it outside the chat. */
@Composable
internal fun AttachmentSendOptions(secureAttachment: MutableState<String>, retention: MutableState<Boolean>) {
    Column {
        if (secureAttachment.value.isNotBlank()) SelectedAttachmentPreview(Uri.parse(secureAttachment.value))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("允许成员下载", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // The switch writes straight to retention, which the caller reads when sending.
            Switch(retention.value, { retention.value = it })
        }
    }
}
