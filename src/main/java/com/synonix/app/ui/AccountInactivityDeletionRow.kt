/*
 * Shows one switch bound to the server's inactivity-deletion setting. On each token change the
 * current value is fetched with liveApiFreshRequest and written to checked; toggling hands the
 * shared busy, checked and status states to AccountInactivityDeletionRowUpdate.
 * updateInactivityDeletion posts the choice, copies the server's answer into checked and writes a
 * status line, keeping busy set while the request runs.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The switch that lets the server delete this account after a long inactivity; it shows the server's setting. */
@Composable
fun AccountInactivityDeletionRow(token: State<String>) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val checked = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // A blank token skips the fetch; a failed fetch leaves the switch where it was, false at
    // first, with no status text.
    LaunchedEffect(token.value) {
        if (token.value.isBlank()) return@LaunchedEffect
        // A response without "enabled" reads as false.
        runCatching { liveApiFreshRequest("settings/inactivity-deletion", token.value) }.onSuccess { checked.value = it.optBoolean("enabled") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("长期不活跃自动删除账号", Modifier.weight(1f))
        // Disabled while a save runs or without a token.
        Switch(checked.value, AccountInactivityDeletionRowUpdate(scope, busy, token, checked, status), enabled = !busy.value && token.value.isNotBlank())
    }
    if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodySmall)
}

/** Sends the choice; the switch moves only once the server has taken it. */
internal fun updateInactivityDeletion(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    token: State<String>,
    checked: MutableState<Boolean>,
    status: MutableState<String>,
    enabled: Boolean,
) {
    scope.launch {
        busy.value = true
        runCatching { liveApiRequest("settings/inactivity-deletion", token.value, JSONObject().put("enabled", enabled)) }
            .onSuccess {
                // The server's echo wins; if it lacks "enabled", the requested value is kept.
                checked.value = it.optBoolean("enabled", enabled)
                status.value = if (checked.value) "长期不活跃时将自动删除账号" else "已关闭自动删除"
            }
            .onFailure { status.value = it.message ?: "保存失败" }
        // Reached after either outcome, because runCatching absorbs request errors.
        busy.value = false
    }
}
