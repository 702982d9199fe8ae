/*
 * A chat tools tray that shows a row of caller-supplied tools above a small handle, expanded or
 * collapsed by tapping the handle or by a vertical swipe anywhere on the tray. Both paths write
 * the same remembered expanded flag, and the tools row is composed only while that flag is true.
 */
package com.synonix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Passing a new key collapses the tray and restarts swipe detection, so each key value starts
 * closed.
 */
@Composable
fun ChatToolsTray(
    key: String,
    modifier: Modifier = Modifier,
    tools: @Composable RowScope.() -> Unit
) {
    // Keyed on key, so the flag is recreated as false whenever key changes.
    var expanded by remember(key) { mutableStateOf(false) }
    // Running sum of vertical drag in pixels for the current gesture, where negative means upward.
    var drag by remember { mutableStateOf(0f) }
    val backgroundColor = MaterialTheme.colorScheme.surface
    Column(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(key) {
                // Each drag is consumed, so parents do not also scroll from it.
                detectVerticalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = {
                        // Swiping up opens the tray, swiping down closes it
                        when {
                            // The 20 pixel dead zone ignores short drags: a total of -35 opens the
                            // tray, while -10 or +15 leaves it as it was.
                            drag < -20f -> expanded = true
                            drag > 20f -> expanded = false
                        }
                    },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        drag += dragAmount
                    }
                )
            }
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(24.dp)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // While collapsed, the tools leave composition entirely and are not just hidden.
        if (expanded) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
                content = tools
            )
        }
        // Placed after the row, so the handle always sits at the bottom of the tray.
        Surface(
            onClick = { expanded = !expanded },
            modifier = Modifier
                .width(64.dp)
                .height(32.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The chevron shows the next action: up while collapsed, down while expanded.
                Icon(
                    imageVector = if (expanded) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                    contentDescription = if (expanded) "收起聊天工具" else "上滑展开聊天工具",
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}
