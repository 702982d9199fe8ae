/*
 * Holds fixed composable lambdas for a profile avatar board editor: two button labels and a small
 * themed label, each built once and reused.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ProfileEditAvatarBoardKt` {
    internal val pickImageButtonText: @Composable RowScope.() -> Unit = {
        Text("选择自定义图片")
    }

    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    /**
     * Colour and typography are read from MaterialTheme at composition, so this label follows
     * whichever theme encloses the call site.
     */
    internal val editBoardLabel: @Composable () -> Unit = {
        Text(
            text = "编辑背景板",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
