package com.synonix.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** 静音作者列表单行，由 MutedAuthorsSettingsPage 提供 [items] 与刷新引用。 */
internal class MutedAuthorsItem(
    private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val token: String?,
    private val busy: MutableState<Boolean>,
    private val rows: MutableState<List<Pair<String, String>>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; the caller has to keep it in range or the lookup
        // throws. The pair's first value is the uuid and the second is the hint.
        val (uuid, hint) = items[index]
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            // The hint goes before the uuid here, the reverse of their order in the pair.
            MutedAuthorsRowContent(hint, scope, token, uuid, busy, rows, error)
        }
    }
}
