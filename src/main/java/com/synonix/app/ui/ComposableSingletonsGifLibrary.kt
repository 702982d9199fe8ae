/*
 * Each value is a Compose lambda created once at top level that renders one Material3 Text with a
 * fixed Chinese string, ready to pass as a slot. Lambdas with a RowScope receiver fit row-content
 * slots such as button labels; those without a receiver fit plain slots such as a title or dialog
 * body.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val gifCloseLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("关闭")
    }

internal val gifSectionTitle: @Composable () -> Unit =
    init@{
        Text("附件与自定义 GIF")
    }

internal val gifPickHint: @Composable RowScope.() -> Unit =
    init@{
        Text("选择图片、语音或文件")
    }

internal val importGifLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("导入 GIF 表情")
    }

internal val useLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("使用")
    }

internal val deleteLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("删除")
    }

/**
 * Shows the same text as deleteLabel but is its own lambda, so changing one leaves the other
 * unchanged.
 */
internal val confirmDeleteLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("删除")
    }

internal val cancelLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("取消")
    }

internal val confirmDeleteGifText: @Composable () -> Unit =
    init@{
        Text("删除此 GIF？")
    }

internal val closeLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("关闭")
    }
