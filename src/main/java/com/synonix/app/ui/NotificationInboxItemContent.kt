/*
 * Renders one inbox message as a full-width, rounded, clickable card in a lazy list. The class
 * holds the message list and the shared state holders, and each call to invoke picks the row's
 * message by index. It builds a ReadInboxAction as the click handler and passes the card's content
 * to NotificationInboxContent.
 */
package com.synonix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class NotificationInboxItemContent(
    private val items: List<InboxMessage>,
    private val scope: CoroutineScope,
    private val token: String,
    private val rows: MutableState<List<InboxMessage>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val filter: MutableState<String>,
    private val selected: MutableState<InboxMessage?>,
    private val senderError: MutableState<String>,
    private val senderMenu: MutableState<InboxMessage?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Click handler is rebuilt only when the scope, token, message or rows state change.
        val onClick = remember(scope, token, item, rows) {
            // busy, error, filter and selected are passed in but are not remember keys, so the
            // remembered action keeps the holder objects it was built with.
            ReadInboxAction(scope, busy, error, token, item, rows, filter, selected)
        }
        // Reading busy.value here recomposes the row when it changes, and clicks stay off while
        // busy is true.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !busy.value,
                    onClick = onClick,
                ),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            content = NotificationInboxContent(item, token, senderError, senderMenu),
        )
    }
}
