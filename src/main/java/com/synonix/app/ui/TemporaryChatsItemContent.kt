package com.synonix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

// Row content for the temporary conversation list; tapping a row selects it.
internal fun temporaryChatsItemContent(
    items: List<Any?>,
    selected: MutableState<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val temporary = items[index] as TemporaryConversation
    val select = remember(temporary) { TemporaryChatsSelectAction(temporary, selected) }
    Surface(
        onClick = select,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        // Every entry in items must be a TemporaryConversation, or the cast above throws before
        // the body is drawn. The select action is remembered per conversation, so it is rebuilt
        // only when this row's item changes.
        TemporaryChatsItemBody(temporary)
    }
}
