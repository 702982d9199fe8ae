package com.synonix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A full-width button that stands in place of the composer. */
@Composable
internal fun FixedActionButton(text: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(12.dp), enabled = enabled) {
        Icon(icon, contentDescription = null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}
