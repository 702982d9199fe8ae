package com.synonix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One row of the nearby list: name, account, mood or status, signal, and the 发送申请 button. */
@Composable
internal fun NearbyFriendItem(friend: NearbyFriend, busy: Boolean, onAdd: () -> Unit) {
    Surface(tonalElevation = 1.dp, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(friend.nickname, style = MaterialTheme.typography.titleSmall)
                Text("@${friend.account} · 信号 ${friend.rssi} dBm", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                friend.mood.ifBlank { friend.status }.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Button(onClick = onAdd, enabled = !busy, content = ComposableSingletonsNearbyFriendsActivity.sendRequestLabel)
        }
    }
}
