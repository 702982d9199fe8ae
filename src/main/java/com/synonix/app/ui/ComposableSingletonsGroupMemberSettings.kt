/*
 * Fixed composable lambdas supply the labels, titles and body texts of a group settings screen:
 * back, save and cancel for the starred-members dialog, confirm and dismiss for clearing history,
 * for removing the chat from the list, and for an error dialog. Lambdas taking RowScope fill
 * button content, and the plain ones fill dialog title or text slots. As top-level values, each
 * lambda is created once and reused across recompositions.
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

/**
 * The icon has no content description because the text beside it already names the action.
 */
internal val BackLabel: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp)); Text("返回") }

/**
 * The change callback is empty, so this toggle item cannot change any state.
 */
internal val EndToEndToggleItem: @Composable LazyItemScope.() -> Unit = { SettingsToggle("端到端模式", false, false) {} }

internal val SaveStarsLabel: @Composable RowScope.() -> Unit = { Text("保存") }

internal val StarDismissLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val StarTitle: @Composable () -> Unit = { Text("特别关注") }

internal val ClearLabel: @Composable RowScope.() -> Unit = { Text("清空") }

internal val ClearDismissLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val ClearTitle: @Composable () -> Unit = { Text("清空群聊记录？") }

internal val ClearText: @Composable () -> Unit = { Text("将清空您在本群的历史记录，并同步到您的其他设备。保留当前群聊，其他成员记录不受影响。此操作无法撤销。") }

internal val RemoveLabel: @Composable RowScope.() -> Unit = { Text("移除") }

internal val RemoveDismissLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val RemoveTitle: @Composable () -> Unit = { Text("从聊天列表移除？") }

internal val RemoveText: @Composable () -> Unit = { Text("不退出群聊，不删除服务器历史记录。已保存的群聊仍可从通讯录进入。") }

internal val ErrorDismissLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
