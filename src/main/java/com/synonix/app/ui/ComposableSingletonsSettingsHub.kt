/*
 * Keeps fixed pieces of settings and profile UI as top-level composable lambdas, so call sites can
 * pass them straight into slot parameters without building new lambdas. Most draw a rounded
 * auto-mirrored back arrow or a single Text label, and one draws a themed badge icon. The RowScope
 * receivers match a button content slot, while the plain ones suit icon or title slots. None takes
 * parameters, so each value is created once and shared.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The string given to Icon is its content description for accessibility services, not visible
 * text.
 */
internal val topBarBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回")
}

/**
 * The RowScope receiver lets this lambda serve as a button's content, which is laid out in a Row.
 */
internal val editTextButton: @Composable RowScope.() -> Unit = {
    Text("编辑")
}

internal val manageBlockedText: @Composable RowScope.() -> Unit = {
    Text("管理已屏蔽作者")
}

internal val openNotificationButton: @Composable RowScope.() -> Unit = {
    Text("打开系统通知权限")
}

internal val sendTestButton: @Composable RowScope.() -> Unit = {
    Text("发送测试通知")
}

internal val checkBatteryButton: @Composable RowScope.() -> Unit = {
    Text("检查后台省电限制")
}

internal val offlineTextButton: @Composable RowScope.() -> Unit = {
    Text("下线")
}

internal val customNameText: @Composable () -> Unit = {
    Text("自定义附近聊天名称")
}

internal val changeNameButton: @Composable RowScope.() -> Unit = {
    Text("更改名称")
}

internal val settingsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回")
}

internal val profileBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回")
}

internal val avatarBadgeBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The tint comes from the current theme's primary color, and the Box centers the icon only
        // when the parent's constraints make it larger than 38 dp.
        Icon(Icons.Rounded.Badge, "账号头像位置", Modifier.size(38.dp), MaterialTheme.colorScheme.primary)
    }
}

internal val pickBackgroundButton: @Composable RowScope.() -> Unit = {
    Text("选择头像背景图片")
}
