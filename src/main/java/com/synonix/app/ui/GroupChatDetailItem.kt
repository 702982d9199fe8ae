/*
 * Draws one chat message as a full-width row in a lazy list, placed at the end when its sender
 * equals the current account and at the start otherwise. The row's bubble takes its shape and
 * colour from two facts: whether the message is the user's own, and whether its type is
 * "attachment". The inner content is drawn by GroupChatBubbleContent, which gets the same account,
 * token and shared metadata state.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class GroupChatDetailItem(
    private val items: List<Any>,
    private val account: String,
    private val token: String,
    private val metaDelegate: MutableState<JSONObject?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: the item at this index must be a JSONObject, or the cast throws
        // ClassCastException.
        val message = items[index] as JSONObject
        val mine = message.optString("sender") == account

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) {
                Arrangement.End
            } else {
                Arrangement.Start
            },
            verticalAlignment = Alignment.Top
        ) {
            val attachment = message.optString("type") == "attachment"
            Surface(
                modifier = Modifier.widthIn(max = 300.dp),
                shape = RoundedCornerShape(if (attachment) {
                    0.dp
                } else {
                    18.dp
                }),
                color = when {
                    attachment -> Color.Transparent
                    // Own text messages use primaryContainer, others surfaceContainerLow, so the
                    // sides differ in colour as well as alignment.
                    mine -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceContainerLow
                },
                content = {
                    GroupChatBubbleContent(
                        message,
                        account,
                        token,
                        mine,
                        metaDelegate
                    )
                }
            )
        }
    }
}
