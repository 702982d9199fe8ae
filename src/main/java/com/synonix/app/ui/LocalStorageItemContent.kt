package com.synonix.app.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one attachment row of the lazy list; busy, error and preview are shared with the click
 * handler.
 */
internal class LocalStorageItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val preview: MutableState<Pair<String, String>?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a ReceivedAttachment, otherwise this cast throws ClassCastException.
        val item = items[index] as ReceivedAttachment
        val modifier = Modifier

        // Clicks are disabled while another storage operation is running
        val isEnabled = !busy.value
        // Rebuilt only when scope, context or item changes; the state holders are not keys, so the
        // handler keeps the ones from its first build.
        val click =
            remember(
                scope,
                context,
                item,
            ) {
                LocalStorageItemClick(
                    scope = scope,
                    busy = busy,
                    error = error,
                    context = context,
                    item = item,
                    preview = preview,
                )
            }
        val modifier2 =
            modifier.clickable(
                enabled = isEnabled,
                onClick = click,
            )
        ListItem(
            headlineContent = {
                LocalStorageHeadline(item = item)
            },
            modifier = modifier2,
            supportingContent = {
                LocalStorageSupporting(
                    context = context,
                    item = item,
                )
            },
            leadingContent = {
                LocalStorageLeading(item = item)
            },
        )
        // Separator drawn after each row, in the outline colour at 35% opacity.
        HorizontalDivider(
            color =
                MaterialTheme.colorScheme.outlineVariant.copy(
                    alpha = 0.35f,
                ),
        )
    }
}
