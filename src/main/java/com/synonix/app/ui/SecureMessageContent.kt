package com.synonix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The decrypted text of a secure message inside its bubble. */
@Composable
fun SecureMessageContent(message: SecureDisplayMessage) {
    Text(message.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}
