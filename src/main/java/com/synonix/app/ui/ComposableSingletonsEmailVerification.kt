/*
 * Provides fixed Text lambdas for a code field label and for send and verify button contents.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas for the email verification screen.
internal object `ComposableSingletons$EmailVerificationKt` {
    internal val codeFieldLabel: @Composable () -> Unit = {
        Text("6 位邮箱验证码")
    }

    /**
     * The same text as the gate's send button, but a separate instance.
     */
    internal val sendCodeButtonText: @Composable RowScope.() -> Unit = {
        Text("发送验证码")
    }

    internal val verifyButtonText: @Composable RowScope.() -> Unit = {
        Text("验证")
    }
}
