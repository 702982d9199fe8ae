package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One request card. Outgoing requests only show a waiting note. Incoming ones get buttons that
 * send the choice through respondToFriendRequest.
 */
@Composable
internal fun LazyItemScope.FriendRequestRowItem(
    row: FriendRequestRow,
    scope: CoroutineScope,
    token: State<String>,
    onOpenChat: (String, String) -> Unit,
    busyId: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    rows: MutableState<List<FriendRequestRow>>,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // A blank title, such as one made only of spaces, shows the account instead.
            Text(row.title.ifBlank { row.account }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                if (row.kind == "temporary") "申请与你临时聊天 · 24 小时" else "好友申请",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (!row.incoming) {
                Text("等待对方处理", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 8.dp))
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This checks any pending id, not this row's id. While one request is being
                    // handled, every row's buttons stay disabled.
                    val busy = busyId.value.isNotBlank()
                    // A temporary request has one full-width accept action and no reject button.
                    if (row.kind == "temporary") {
                        Button(
                            onClick = {
                                scope.launch { respondToFriendRequest(row, busyId, "temporary", token, onOpenChat, loading, status, rows) }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Rounded.ChatBubbleOutline, null, Modifier.size(18.dp))
                            Spacer(Modifier.size(7.dp))
                            // Only the row being handled shows the entering label. Other rows keep
                            // their normal text while disabled.
                            Text(if (busyId.value == row.id) "正在进入" else "临时聊天")
                        }
                    } else {
                        // Equal weights give the two buttons half the row each.
                        Button(
                            onClick = {
                                scope.launch { respondToFriendRequest(row, busyId, "yes", token, onOpenChat, loading, status, rows) }
                            },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                            content = FriendRequestsComposables.agreeText,
                        )
                        TextButton(
                            onClick = {
                                scope.launch { respondToFriendRequest(row, busyId, "no", token, onOpenChat, loading, status, rows) }
                            },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                            content = FriendRequestsComposables.refuseText,
                        )
                    }
                }
            }
        }
    }
}
