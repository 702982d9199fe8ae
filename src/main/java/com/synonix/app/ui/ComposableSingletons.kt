/*
 * Holds fixed composable lambdas for the chat contact settings screen and the message actions
 * dialog, each stored once in a nested object so callers can pass the same instance every time
 * instead of building a new lambda on each composition. Each lambda only shows fixed Chinese text
 * or an icon and reads no state.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    object ChatContactSettingsLabels {
        /**
         * The RowScope receiver lets this fill a Row-scoped content slot; the icon passes null as
         * its content description, so the text beside it carries the label.
         */
        val backButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, Modifier.size(18.dp))
            Text("返回")
        }
        /**
         * Shows SettingsToggle with both boolean arguments false and an empty change callback.
         */
        val endToEndToggleItem: @Composable LazyItemScope.() -> Unit = {
            SettingsToggle("端到端模式", false, false) {}
        }
        val confirmTextButtonContent: @Composable RowScope.() -> Unit = { Text("知道了") }
        val reportFeedbackText: @Composable () -> Unit = { Text("举报反馈") }
        val clearButtonContent: @Composable RowScope.() -> Unit = { Text("清空") }
        val cancelClearButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }
        val clearHistoryTitle: @Composable () -> Unit = { Text("清空聊天记录？") }
        /**
         * This has no receiver, unlike the button contents, so it fits slots that take a plain
         * composable.
         */
        val clearHistoryMessage: @Composable () -> Unit =
            { Text("将清空当前账号在这段私聊中的历史记录，并同步到您的其他设备。当前聊天框和聊天列表入口保留，对方的记录不受影响。此操作无法撤销。") }
        val deleteButtonContent: @Composable RowScope.() -> Unit = { Text("删除") }
        val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }
        val deleteContactTitle: @Composable () -> Unit = { Text("删除联系人？") }
        val deleteContactMessage: @Composable () -> Unit =
            { Text("将移出您的联系人和聊天列表，断开好友关系；对方已经收到的内容不会从其设备删除。") }
    }

    /**
     * Labels of the message actions dialog. The name differs from the file-derived holder the
     * Compose compiler makes for SeparatedMessageBubble.kt, so the two classes do not clash.
     */
    object SeparatedMessageBubbleLabels {
        /**
         * These are internal, so only this module can use them, unlike the public holders above.
         */
        internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
            Text("取消")
        }
        internal val quoteButtonContent: @Composable RowScope.() -> Unit = {
            Text("引用")
        }
        internal val messageTitle: @Composable () -> Unit = {
            Text("消息")
        }
    }
}
