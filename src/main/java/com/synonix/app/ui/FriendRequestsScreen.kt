/*
 * Lists friend requests for the stored token. The screen owns loading, status, rows and busyId. It
 * passes these holders themselves to the load helpers and to each FriendRequestRowItem, so
 * whichever of them writes a holder recomposes this screen. A LaunchedEffect keyed on the token
 * loads once per non-blank token, and the refresh button launches another load in the screen's
 * scope.
 */
package com.synonix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.launch

/** Friend requests to and from this account, from the contacts tab; incoming ones are answered here. */
@Composable
fun FriendRequestsScreen(repository: PrefsRepository, onBack: () -> Unit, onOpenChat: (String, String) -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // collectAsState starts at "", so the effect below skips loading until the repository emits a
    // non-blank token.
    val token = repository.token.collectAsState("")
    // Starts true so the progress bar shows, and the empty message stays hidden, before the first
    // load ends.
    val loading = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<FriendRequestRow>>(emptyList()) }
    // Empty means no id is set; every row item shares this one holder.
    val busyId = remember { mutableStateOf("") }
    // Keying on the token restarts the load when the account changes and cancels a load still
    // running for the old token.
    LaunchedEffect(token.value) { if (token.value.isNotBlank()) friendRequestsInitialRefresh(token, loading, status, rows) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = FriendRequestsComposables.backToContactsIcon)
                Text("好友申请", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Disabled while loading, so a manual refresh cannot overlap a running load.
                TextButton(
                    onClick = { scope.launch { friendRequestsRetryRefresh(token, loading, status, rows) } },
                    enabled = !loading.value,
                    content = FriendRequestsComposables.refreshText,
                )
            }
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Hidden while loading, so the empty message does not flash before data arrives.
            if (!loading.value && rows.value.isEmpty()) Text("暂无好友申请", color = MaterialTheme.colorScheme.onSurfaceVariant)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Read once, so the count, keys, content types and row lambdas all index the same
                // list even if rows changes.
                val list = rows.value
                items(
                    list.size,
                    key = FriendRequestItemKey({ it.id }, list),
                    contentType = FriendRequestItemContentType(FriendRequestNullContentType, list),
                ) { index -> FriendRequestRowItem(list[index], scope, token, onOpenChat, busyId, loading, status, rows) }
            }
        }
    }
}
