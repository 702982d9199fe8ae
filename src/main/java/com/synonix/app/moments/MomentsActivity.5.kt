package com.synonix.app.moments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Content of the create-moment dialog: the text field, the image picker button,
 * the error message, and the three switch rows.
 */
@Composable
private fun CreateMomentDialogContent(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    text: MutableState<String>,
    errorMessage: MutableState<String>,
    allowDownload: MutableState<Boolean>,
    publicVisible: MutableState<Boolean>,
    blurPublish: MutableState<Boolean>,
    preparedImage: MutableState<PreparedMomentImage?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Every value shown here lives in caller-owned MutableState, so edits land directly in the
        // caller's state.
        OutlinedTextField(
            value = text.value,
            onValueChange = { if (it.length <= 500) text.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("分享此刻（${text.value.length}/500）") },
            minLines = 3
        )
        // The picker only offers content matching the image MIME type.
        Button(onClick = { launcher.launch("image/*") }) {
        }
        // A blank message hides the error line, so writing an empty string clears it.
        errorMessage.value.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("允许下载图片", Modifier.weight(1f))
            Switch(
                checked = allowDownload.value,
                onCheckedChange = { allowDownload.value = it }
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted label column takes the leftover width, pushing the switch to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text("公开动态")
                Text(
                    "所有已登录用户可见",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Switch(
                checked = publicVisible.value,
                onCheckedChange = { publicVisible.value = it }
            )
        }
        // Disabling the switch below keeps its value, so blurPublish can stay true while
        // preparedImage is null.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("高斯模糊发布")
                Text(
                    "浏览者点按后显示清晰图片",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Blurring only applies once an image has been prepared.
            Switch(
                checked = blurPublish.value,
                onCheckedChange = { blurPublish.value = it },
                enabled = preparedImage.value != null
            )
        }
    }
}
