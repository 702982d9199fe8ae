/*
 * Renders a fixed collapse label as a one-time Compose lambda for a RowScope slot, such as a
 * button.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val collapseLabel: @Composable RowScope.() -> Unit =
    init@{
        Text("收起")
    }
