/*
 * Gathers the fixed composable lambdas for the official-support screen: a back icon, button
 * labels, a field label, a checkbox-style label and an empty lambda. Each one is created when the
 * object initializes, so every reference returns the same instance.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OfficialSupportComposables {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val retryText: @Composable RowScope.() -> Unit = { Text("重试") }

    internal val startMessageText: @Composable RowScope.() -> Unit = { Text("开始留言") }

    internal val removeDiagnosticText: @Composable RowScope.() -> Unit = { Text("移除") }

    /**
     * Shows the same text as removeDiagnosticText but is a separate value, so either removal
     * button's label can change without affecting the other.
     */
    internal val removeAttachmentText: @Composable RowScope.() -> Unit = { Text("移除") }

    /**
     * Has no RowScope receiver, which matches a text field's label slot rather than button
     * content.
     */
    internal val messageContentLabel: @Composable () -> Unit = { Text("留言内容") }

    internal val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val attachToMessageText: @Composable RowScope.() -> Unit = { Text("附加到留言") }

    internal val attachDiagnosticLogText: @Composable () -> Unit = { Text("附加诊断日志") }

    /**
     * Renders nothing. It can fill a required composable slot that should stay blank.
     */
    internal val emptyLambda: @Composable () -> Unit = {}
}
