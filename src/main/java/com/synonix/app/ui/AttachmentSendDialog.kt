package com.synonix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * The dialog that confirms a picked attachment before it is sent; options shows the file and its
 * choices. Its title, 加密附件, opens the storage terms.
 */
@Composable
internal fun AttachmentSendDialog(
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: @Composable () -> Unit,
    options: @Composable () -> Unit,
) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = confirm, dismissButton = dismiss, title = { TextButton(onClick = { AttachmentTermsTrigger.open = true }) { Text("加密附件") } }, text = options)
}
