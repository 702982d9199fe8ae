/*
 * Holds fixed icons and button labels for a cloud downloads screen as composable lambdas, each
 * created once with the object so repeated reads share one instance. The RowScope lambdas match
 * Material3 button content slots.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CloudDownloadsSingletons {
    /**
     * The arrow shows no visible text, so contentDescription gives it an accessibility label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回 ZJRawCloud",
        )
    }
    val uploadButtonText: @Composable RowScope.() -> Unit = {
        Text("上传文件")
    }
    val openButtonText: @Composable RowScope.() -> Unit = {
        Text("打开")
    }
    val fileLocationButtonText: @Composable RowScope.() -> Unit = {
        Text("文件位置")
    }
    val shareButtonText: @Composable RowScope.() -> Unit = {
        Text("分享")
    }
    /**
     * Icon is emitted before Text, so it sits to the left in the row; its null description marks
     * it decorative because the Text already labels the button.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = null)
        Text("重试")
    }
}
