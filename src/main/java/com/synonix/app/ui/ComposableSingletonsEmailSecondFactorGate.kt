/*
 * Holds fixed Text composables as reusable lambda values for a title, a code field label and three
 * button contents.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas for the email second-factor gate.
internal object `ComposableSingletons$EmailSecondFactorGateKt` {
    internal val secondFactorTitle: @Composable () -> Unit = {
        Text("邮件二次验证")
    }

    /**
     * Takes no receiver, unlike the three button lambdas below.
     */
    internal val codeFieldLabel: @Composable () -> Unit = {
        Text("6位验证码")
    }

    /**
     * The RowScope receiver lets these lambdas serve as Button content slots.
     */
    internal val sendCodeButtonText: @Composable RowScope.() -> Unit = {
        Text("发送验证码")
    }

    internal val laterButtonText: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    internal val refuseButtonText: @Composable RowScope.() -> Unit = {
        Text("拒绝验证")
    }
}
