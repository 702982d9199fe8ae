/*
 * Holds fixed composable lambdas that render the static text of a personal tags editor, so each
 * lambda is built once and reused on recomposition.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PersonalTagsKt` {
    internal val tagsTitle: @Composable () -> Unit = {
        Text("爱好／兴趣标签")
    }

    internal val tagsPlaceholder: @Composable () -> Unit = {
        Text("#音乐#旅行")
    }

    /**
     * The RowScope receiver matches a Material3 button's content slot, so this lambda can be
     * passed there directly.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val tagsButtonText: @Composable RowScope.() -> Unit = {
        Text("爱好／兴趣标签")
    }

    internal val tagsRulesText: @Composable () -> Unit = {
        Text("最多 6 个，每个 1–16 字，用 # 分隔，与账号编号无关；留空可清除。")
    }
}
