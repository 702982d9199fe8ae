package com.synonix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The dialog that confirms a picked attachment before it is sent; options shows the file and its choices. */
@Composable
internal fun ReferenceAttachmentCard(
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: @Composable () -> Unit,
    options: @Composable () -> Unit,
) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = confirm, dismissButton = dismiss, title = { Text("发送加密附件") }, text = options)
}
