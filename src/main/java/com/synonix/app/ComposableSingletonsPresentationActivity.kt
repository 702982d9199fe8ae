/*
 * Maps one connection status integer to what the screen shows for it. statusIcon picks a check
 * mark, a failure icon or a loading indicator, and statusText picks a headline string. Both take
 * the integer as the content parameter of an AnimatedContentScope lambda, so they fit an
 * AnimatedContent block that animates whenever the value changes. The two lambdas share one
 * numbering, yet statuses 2 and 4 have their own headline while the icon keeps showing the loading
 * indicator for them.
 */
package com.synonix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoodBad
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$PresentationActivityKt` {
    // Status 1 shows a check, 3 and 5 show a failure icon, anything else keeps loading.
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    internal val statusIcon: @Composable AnimatedContentScope.(Int) -> Unit = { status ->
        when (status) {
            1 -> {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = "同步完成",
                    modifier = Modifier.size(38.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }

            3, 5 -> {
                Icon(
                    imageVector = Icons.Rounded.MoodBad,
                    contentDescription = when (status) {
                        3 -> "在线登录失败"
                        5 -> "暂时无法连接"
                        else -> "连接状态"
                    },
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            }

            else -> {
                LoadingIndicator(
                    modifier = Modifier.size(40.dp),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }
    }

    /**
     * Any value outside 1 to 5, such as 0 or -1, falls back to the app name. For example, stage 4
     * shows a welcome line while the icon lambda still shows the loader.
     */
    internal val statusText: @Composable AnimatedContentScope.(Int) -> Unit = { stage ->
        Text(
            text = when (stage) {
                1 -> "您已上线"
                2 -> "仍在尝试"
                3 -> "在线登录失败"
                4 -> "欢迎"
                5 -> "暂时无法连接"
                else -> "SynoNix"
            },
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 39.sp,
        )
    }
}
