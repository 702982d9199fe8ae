/*
 * Supplies one-time Compose lambdas that each render a fixed Chinese Material3 Text for attachment
 * dialogs: the receiver-less one fits a body slot, the RowScope ones fit button labels.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val encryptNoticeText: @Composable () -> Unit =
    init@{
        Text("加密附件存储条款")
    }

internal val confirmLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("确认")
    }

internal val dialogCancelLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("取消")
    }

internal val attachmentCancelLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("取消")
    }
