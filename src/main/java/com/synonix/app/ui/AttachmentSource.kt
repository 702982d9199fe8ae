/*
 * Supplies a polled eligibility flag and a dialog for choosing an attachment source.
 * callTestEnabled keys both its state and its polling effect on the token, so a new token starts
 * again from false and restarts the loop. The dialog holds no state of its own and only forwards
 * taps to the caller's callbacks, with both cancel and outside taps calling onDismiss.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.synonix.app.R
import kotlinx.coroutines.delay

// Polls the server every 30 seconds for whether call testing is available for this token.
@Composable fun callTestEnabled(token: String): Boolean {
    val state = remember(token) { mutableStateOf(false) }
    LaunchedEffect(token) {
        // A blank token sends no request, so the flag stays false until the token changes.
        if (token.isBlank()) return@LaunchedEffect
        // A failed request counts as not eligible, as does a response with no boolean eligible
        // field; the loop stops only when the effect is cancelled.
        while (true) { state.value = runCatching { liveApiFreshRequest("webrtc/config", token).optBoolean("eligible") }.getOrDefault(false); delay(30_000) }
    }
    return state.value
}

@Composable fun AttachmentSourceDialog(onDismiss: () -> Unit, onAlbum: () -> Unit, onFile: () -> Unit, onGif: (() -> Unit)? = null) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.attachment_source_title)) }, text = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FilledTonalButton(onAlbum, Modifier.fillMaxWidth()) { Text(stringResource(R.string.attachment_album)) }
            OutlinedButton(onFile, Modifier.fillMaxWidth()) { Text(stringResource(R.string.attachment_file)) }
            // The GIF choice is shown only when a handler is passed.
            if (onGif != null) TextButton(onGif, Modifier.fillMaxWidth()) { Text(stringResource(R.string.gif_picker_title)) }
        }
    })
}
