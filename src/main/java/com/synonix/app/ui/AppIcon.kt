/*
 * Maps each AppIconName to a rounded Material icon and draws it; the when covers every enum
 * constant, so a new constant needs a branch here.
 */
package com.synonix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Draws the rounded Material icon that the name stands for. */
@Composable
fun AppIcon(name: AppIconName, contentDescription: String?, modifier: Modifier = Modifier) {
    val image = when (name) {
        AppIconName.CHEVRON_LEFT -> Icons.Rounded.ChevronLeft
        AppIconName.ROTATE -> Icons.Rounded.Refresh
    }
    Icon(image, contentDescription, modifier)
}
