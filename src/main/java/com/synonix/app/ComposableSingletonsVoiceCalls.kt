/*
 * Holds one shared RowScope lambda that renders a fixed text label for use as button row content.
 */
package com.synonix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$VoiceCallsKt` {
    internal val answerLabel: @Composable RowScope.() -> Unit = {
        Text("接听")
    }
}
