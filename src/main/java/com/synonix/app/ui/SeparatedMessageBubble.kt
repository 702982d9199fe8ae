/*
 * Draws one chat row as a message bubble, reading the row's fields by calling getter methods by
 * name through reflection, so any row object that has those getters can be shown. An outer column
 * stacks a sender caption, a quote card, the body and a faint divider. The body gets a styled
 * Surface only when the row has no attachment. A long press sets a remembered flag that opens a
 * dialog, whose confirm button stores a quote of the row in the current layout session.
 */
package com.synonix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun SeparatedMessageBubble(
    row: Any,
    modifier: Modifier,
    shape: Shape,
    color: Color,
    ignoredContentColor: Color,
    tonal: Float,
    shadow: Float,
    border: BorderStroke?,
    content: @Composable () -> Unit,
) {
    val rowIdStr = rowString(row, "getId")
    // Keyed on the row id, so the dialog flag resets to closed when this composable is reused for
    // a different row.
    var showMessageDialog by remember(rowIdStr) { mutableStateOf(false) }
    val session = LocalChatLayoutSession.current
    // A reflection failure, a missing getMine, or a non-Boolean result all count as not mine.
    val mine = runCatching { row::class.java.getMethod("getMine").invoke(row) as? Boolean == true }.getOrElse { false }
    val layoutStyle = currentChatLayoutStyle(LocalContext.current)
    // In the "tele" style own messages still align to the start; for example, mine=true with
    // "tele" gives Alignment.Start.
    val drawMineBubble = mine && layoutStyle != "tele"
    // The "tele" style replaces the caller's shape with one whose bottom-end corner is 4 dp.
    val bubbleShape = if (layoutStyle == "tele") RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp) else shape
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .combinedClickable(
                onClick = { },
                onLongClick = { showMessageDialog = true },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (drawMineBubble) Alignment.End else Alignment.Start,
    ) {
        ChatSenderCaption(row)
        QuotedMessageCard(row)
        // Media rows skip the Surface, so the content is not drawn inside the coloured bubble; the
        // caller's modifier still applies, with 2 dp of bottom padding.
        if (hasMediaAttachment(row)) {
            Column(
                modifier = modifier.padding(bottom = 2.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        } else {
            Surface(
                modifier = modifier,
                shape = bubbleShape,
                color = color,
                tonalElevation = tonal.dp,
                shadowElevation = shadow.dp,
                border = border,
                content = content,
            )
        }
        HorizontalDivider(
            modifier = Modifier
                .padding(top = 8.dp)
                .widthIn(min = 80.dp, max = 300.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
        )
    }
    if (showMessageDialog) {
        AlertDialog(
            onDismissRequest = { showMessageDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        session?.reply = quoteFromRow(row)
                        showMessageDialog = false
                    },
                ) { Text("回复") }
            },
            dismissButton = {
                TextButton(onClick = { showMessageDialog = false }) { Text("关闭") }
            },
            title = { Text("消息") },
            text = {
                val txt = rowString(row, "getText")
                Text(txt.ifBlank { "[附件]" }, maxLines = 3)
            },
        )
    }
}

// A row counts as media when its reflected attachment id is non-blank.
private fun hasMediaAttachment(row: Any): Boolean {
    // Any exception from the lookup yields false; a null or non-String value becomes an empty id.
    return runCatching {
        val attId = row::class.java.getMethod("getAttachmentId").invoke(row) as? String ?: ""
        attId.isNotBlank()
    }.getOrElse { false }
}
