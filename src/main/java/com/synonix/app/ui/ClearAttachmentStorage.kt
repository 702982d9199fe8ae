/*
 * Clears the user's server chat attachments through a two-dialog confirmation flow. The button
 * fetches a storage summary, keeps its count and confirmation token, and opens the first dialog.
 * That dialog leads to a second one, where a checkbox must be ticked before the clear request is
 * sent with that token. All state lives in remembered values shared by the button and both
 * dialogs, and busy locks requests, dismissal and the checkbox while a call runs.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ClearAttachmentStorageRow() {
    val token = inboxToken()
    val scope = rememberCoroutineScope()
    // Holds the current dialog: 0 for none, 1 for the first warning, 2 for the repeated
    // confirmation. Only a successful summary sets 1, and only the first dialog sets 2.
    val step = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    // The token is replaced only by a successful summary and is sent back unchanged in the clear
    // request.
    val confirmationToken = remember { mutableStateOf("") }
    val count = remember { mutableStateOf(0) }
    val confirmed = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }

    // Ask the server for the storage summary and open the first
    // confirmation with the returned count and one-time token.
    OutlinedButton(
        onClick = {
            scope.launch {
                // Busy is cleared after either outcome, so a second summary fetch cannot start
                // while one is pending.
                busy.value = true
                runCatching { liveApiFreshRequest("files/storage-summary", token) }
                    .mapCatching { result ->
                        count.value = result.optInt("count")
                        // getString throws when the key is absent; mapCatching turns that into a
                        // failure, so a summary without a token lands in onFailure and no dialog
                        // opens.
                        confirmationToken.value = result.getString("confirmationToken")
                        // The checkbox is reset here and again on entering step 2, so each pass
                        // through the second dialog starts unchecked.
                        confirmed.value = false
                        step.value = 1
                        status.value = ""
                    }
                    .onFailure { status.value = it.message ?: "无法读取附件存储" }
                busy.value = false
            }
        },
        enabled = !busy.value && token.isNotBlank(),
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text("清空服务器附件存储") }

    if (status.value.isNotBlank()) {
        Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    if (step.value == 1) {
        // First warning, shown before any destructive request.
        AlertDialog(
            onDismissRequest = { step.value = 0 },
            title = { Text("是否将文件永久删除？") },
            text = { Text("将清空您上传的 ${count.value} 个服务器聊天附件。不会删除聊天文字、个人云盘文件或已下载到手机的副本。") },
            confirmButton = { TextButton(onClick = { confirmed.value = false; step.value = 2 }) { Text("继续") } },
            dismissButton = { TextButton(onClick = { step.value = 0 }) { Text("取消") } },
        )
    }
    if (step.value == 2) {
        // Irreversible cleanup runs only after the repeated confirmation.
        AlertDialog(
            onDismissRequest = { if (!busy.value) step.value = 0 },
            title = { Text("再次确认永久删除") },
            text = {
                Column {
                    Text("删除后无法找回或恢复。请先确认所有需要的附件均已完全接收并保存。", color = MaterialTheme.colorScheme.error)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = confirmed.value, onCheckedChange = { if (!busy.value) confirmed.value = it })
                        Text("我已完全接收附件，并理解无法恢复", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = confirmed.value && !busy.value,
                    onClick = {
                        scope.launch {
                            busy.value = true
                            runCatching {
                                // Both flags are sent as constant true because the button is
                                // enabled only once the checkbox is ticked.
                                val body = JSONObject()
                                    .put("confirmationToken", confirmationToken.value)
                                    .put("receivedConfirmed", true)
                                    .put("irreversibleConfirmed", true)
                                val result = liveApiRequest("files/clear-storage", token, body)
                                // The dialog closes on success and on failure alike, so a retry
                                // must go through the button again. That fetches a fresh token and
                                // repeats both confirmations.
                                step.value = 0
                                // If the cleanupPending key is absent, optBoolean returns false
                                // and the removed count is reported. For example, a reply with
                                // removed 5 reports 5 attachments, and a reply without removed
                                // reports 0.
                                status.value =
                                    if (result.optBoolean("cleanupPending")) {
                                        "附件已从账号移除，服务器空间回收仍需重试"
                                    } else {
                                        "已清空 ${result.optInt("removed")} 个服务器附件"
                                    }
                            }.onFailure {
                                step.value = 0
                                status.value = it.message ?: "清空失败，请重新确认"
                            }
                            busy.value = false
                        }
                    },
                ) { Text(if (busy.value) "正在清空…" else "确认永久删除") }
            },
            dismissButton = { TextButton(enabled = !busy.value, onClick = { step.value = 0 }) { Text("取消") } },
        )
    }
}
