package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Body of one friend request card: name, direction, status text and the actions allowed for that status.
internal class FriendRequestsCardContent(
    private val name: String,
    private val peer: String,
    private val incoming: Boolean,
    private val r: JSONObject,
    private val scope: CoroutineScope,
    private val tokenState: State<String>,
    private val rowsState: MutableState<List<JSONObject>>,
    private val onOpenChat: (String, String) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
) {
    @Composable
    operator fun invoke(elevatedCard: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = name, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "@" + peer + " · " + (if (incoming) "收到的申请" else "发出的申请"),
                style = MaterialTheme.typography.bodySmall
            )
            // A missing status reads as an empty string. Any status not listed below is shown as
            // its raw text.
            val status = r.optString("status")
            Text(
                text = when (status) {
                    "pending" -> if (incoming) "等待你处理" else "等待对方处理"
                    "accepted" -> "已同意"
                    "rejected" -> "已拒绝"
                    "temporary" -> if (r.optLong("expiresAt") > System.currentTimeMillis()) "临时聊天进行中" else "临时聊天已结束，记录保留"
                    else -> status
                }
            )
            // Only incoming pending requests get response buttons. An outgoing pending request
            // shows only its status line.
            if (incoming && status == "pending") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Kept across recompositions and rebuilt when any key changes, so a new
                    // request object gets a fresh action.
                    val firstAction = remember(scope, tokenState, rowsState, onOpenChat, r) {
                        FirstResponseAction(
                            r = r,
                            scope = scope,
                            busyState = busyState,
                            onOpenChat = onOpenChat,
                            tokenState = tokenState,
                            rowsState = rowsState,
                            statusState = statusState
                        )
                    }
                    // All buttons share busyState, so while one action runs, every action on this
                    // card is disabled.
                    Button(
                        onClick = firstAction,
                        enabled = !busyState.value,
                        content = FirstResponseLabel
                    )
                    val secondAction = remember(scope, tokenState, rowsState, onOpenChat, r) {
                        SecondResponseAction(
                            r = r,
                            scope = scope,
                            busyState = busyState,
                            onOpenChat = onOpenChat,
                            tokenState = tokenState,
                            rowsState = rowsState,
                            statusState = statusState
                        )
                    }
                    OutlinedButton(
                        onClick = secondAction,
                        enabled = !busyState.value,
                        content = SecondResponseLabel
                    )
                }
                // This third action sits below the row rather than beside the first two.
                val thirdAction = remember(scope, tokenState, rowsState, onOpenChat, r) {
                    ThirdResponseAction(
                        r = r,
                        scope = scope,
                        busyState = busyState,
                        onOpenChat = onOpenChat,
                        tokenState = tokenState,
                        rowsState = rowsState,
                        statusState = statusState
                    )
                }
                FilledTonalButton(
                    onClick = thirdAction,
                    enabled = !busyState.value,
                    content = ThirdResponseLabel
                )
            } else if (status == "accepted" || status == "temporary") {
                // Rebuilt when peer or name changes, so the chat opens for the current request.
                val openChat = remember(onOpenChat, peer, name) {
                    OpenChatAction(
                        onOpenChat = onOpenChat,
                        peer = peer,
                        name = name
                    )
                }
                // Opening the chat is also blocked while an action on this card is busy.
                TextButton(
                    onClick = openChat,
                    enabled = !busyState.value
                ) {
                    // The label depends on the status and on fields of r, such as the temporary
                    // expiry.
                    StatusButtonLabel(
                        status = status,
                        r = r
                    )
                }
            }
        }
    }
}
