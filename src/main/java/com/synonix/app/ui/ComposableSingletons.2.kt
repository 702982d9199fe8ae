package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once in this object, so every caller reuses the same instance across
 * recompositions.
 */
object ComposableSingletons {
    object SeparatedMessageBubbleKt {
        internal val `lambda$_918660909`: @Composable RowScope.() -> Unit = {
            Text("取消")
        }
        internal val `lambda$_1821581487`: @Composable RowScope.() -> Unit = {
            Text("引用")
        }
        internal val `lambda$107009304`: @Composable () -> Unit = {
            Text("消息")
        }
    }
}
