/*
 * Draws one full-width row for a cloud file, with an icon, the name, a size and date line, and a
 * delete button. The row performs no work itself. Tapping the row writes the file into
 * `properties`, and tapping delete writes it into `deleting`, so the code observing those states
 * decides what to show. The delete button is disabled while `busy` or `readOnly` is true.
 */
package com.synonix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun CloudFileRow(
    file: CloudFile,
    properties: MutableState<CloudFile?>,
    busy: MutableState<Boolean>,
    readOnly: MutableState<Boolean>,
    deleting: MutableState<CloudFile?>
) {
    // `remember(file)` keeps one lambda across recompositions and rebuilds it only when a
    // different file is bound to this row.
    val openProperties = remember(file) { { properties.value = file } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = openProperties)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.InsertDriveFile, null, Modifier.padding(end = 10.dp))
        // Weight 1f gives the text column the width left over, so long names are ellipsized
        // instead of pushing the delete button out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                file.name,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
            // `take(10)` keeps at most the first ten characters of `createdAt`, and shorter
            // strings are shown whole.
            Text(
                "${fileSize(file.bytes)} · ${file.createdAt.take(10)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Reading both states here recomposes the row when either changes, so the button
        // re-enables as soon as `busy` clears.
        val canDelete = !busy.value && !readOnly.value
        val deleteFile = remember(file) { { deleting.value = file } }
        IconButton(deleteFile, enabled = canDelete) {
            Icon(
                Icons.Rounded.Delete,
                "删除「${file.name}」",
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
