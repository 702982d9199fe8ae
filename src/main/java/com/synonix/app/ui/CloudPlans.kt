/*
 * Shows a card for buying extra cloud storage, backed by the "cloud/upgrade" endpoint for the
 * given token. A local refresh reads the endpoint fresh into `data` and clears `error`. The card
 * renders the active add-on, the trial offer and the first pending order from that JSON. Trial,
 * request and refresh actions share the `busy` flag, which disables the buttons while a write is
 * in flight, and each successful write calls refresh to redraw from the server.
 */
package com.synonix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CloudPlanSettings(token: String, onQuotaChanged: suspend () -> Unit = {}) {
    // Keyed on token, so a new token drops the old plan JSON, while error, busy and confirm
    // survive the switch.
    val data = remember(token) { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    suspend fun refresh() {
        runCatching { liveApiFreshRequest("cloud/upgrade", token) }
            .onSuccess {
                // optString gives "" when the add-on has no expiresAt and the chain gives null
                // when there is no add-on, so the first load fires onQuotaChanged only if an
                // add-on exists.
                val oldExpires = data.value?.optJSONObject("addon")?.optString("expiresAt")
                val newExpires = it.optJSONObject("addon")?.optString("expiresAt")
                data.value = it
                error.value = ""
                // This runs outside runCatching, so an exception from onQuotaChanged leaves
                // refresh instead of becoming an error message.
                if (oldExpires != newExpires) onQuotaChanged()
            }
            .onFailure { error.value = it.message ?: "无法读取套餐" }
    }
    // A blank token never loads, so data stays null and the request button stays disabled.
    LaunchedEffect(token) { if (token.isNotBlank()) refresh() }
    Text("更多存储空间", style = MaterialTheme.typography.titleMedium)
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("50 GB 存储套餐", style = MaterialTheme.typography.titleMedium)
            Text("¥6／月", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
            Text("标准用户开通后共50 GB；会员用户在原有5 GB基础上增加50 GB，共55 GB。人工确认付款后开通，不自动扣费。", style = MaterialTheme.typography.bodySmall)
            data.value?.optJSONObject("addon")?.let { add ->
                val expires = add.optString("expiresAt")
                // Turns a value shaped like "YYYY-MM-DDThh:mm:ss.sssZ" into "YYYY-MM-DD hh:mm:ss".
                // Without a fraction part the trailing zone letter remains.
                Text("已开通 · 到期 ${expires.replace('T', ' ').substringBefore('.')}", style = MaterialTheme.typography.bodyMedium)
            }
            data.value?.optJSONObject("trial")?.let { trial ->
                if (trial.optBoolean("eligible") && !trial.optBoolean("used")) {
                    Text("您可免费试用${trial.optInt("months", 1)}个月，不自动扣费。", style = MaterialTheme.typography.bodyMedium)
                    // On success the cached "cloud/files" page is invalidated before refresh. busy
                    // stays true through refresh and is cleared whether the request succeeds or
                    // fails.
                    TextButton(onClick = { scope.launch { busy.value = true; runCatching { liveApiRequest("cloud/upgrade", token, JSONObject().put("planId", "extra50-monthly").put("trial", true)) }.onSuccess { PageReadCache.invalidate(token, "cloud/files"); refresh() }.onFailure { error.value = it.message ?: "试用开通失败" }; busy.value = false } }, enabled = !busy.value) { Text("领取${trial.optInt("months", 1)}个月免费试用") }
                }
            }
            Text("免费试用每个账号仅限一次。到期后请在7天内续费；若暂停使用，请及时备份和下载文件。", style = MaterialTheme.typography.bodySmall)
            // Takes the first order with status "pending"; entries that are not objects are
            // skipped.
            val pending = data.value?.optJSONArray("orders")?.let { orders -> (0 until orders.length()).mapNotNull { orders.optJSONObject(it) }.firstOrNull { it.optString("status") == "pending" } }
            // Falls back to the order id when there is no reference.
            pending?.let { Text("申请待处理 · 等待后台确认付款", style = MaterialTheme.typography.bodyMedium); Text(it.optString("reference", it.optString("id")), style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.Top) {
                // The button is blocked until plan data has loaded, while busy, and while an order
                // is pending. Its label says renew once an add-on exists.
                TextButton(onClick = { confirm.value = true }, enabled = data.value != null && !busy.value && pending == null) { Text(if (data.value?.optJSONObject("addon") != null) "申请续期" else "申请开通") }
                // Opens a mail composer with the pending order id, or an empty id if none is
                // pending. If no activity can handle the intent, the failure becomes an error
                // message instead of a crash.
                TextButton(onClick = {
                    val id = pending?.optString("id").orEmpty()
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:plans@mail.example"))
                                .putExtra(Intent.EXTRA_SUBJECT, "ZJRawCloud 50GB套餐申请")
                                .putExtra(Intent.EXTRA_TEXT, "申请编号：$id\n请提供额外50GB、6元/月套餐的付款方式。")
                        )
                    }.onFailure { error.value = "请联系 plans@mail.example 获取付款方式" }
                }, content = `ComposableSingletons$CloudPlansKt`.contactSupportButtonText)
                // Manual refresh does not set busy, so other buttons stay enabled during it.
                TextButton(onClick = { scope.launch { refresh() } }, enabled = !busy.value, content = `ComposableSingletons$CloudPlansKt`.refreshButtonText)
            }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
    // While busy, the dialog cannot be dismissed by tapping outside or by Cancel.
    if (confirm.value) AlertDialog(
        onDismissRequest = { if (!busy.value) confirm.value = false },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                scope.launch {
                    busy.value = true
                    // On failure the dialog stays open with the error shown under the card; on
                    // success it closes before the reload.
                    runCatching { liveApiRequest("cloud/upgrade", token, JSONObject().put("planId", "extra50-monthly")) }
                        .onSuccess { confirm.value = false; refresh() }
                        .onFailure { error.value = it.message ?: "申请失败" }
                    busy.value = false
                }
            }, content = `ComposableSingletons$CloudPlansKt`.submitRequestButtonText)
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = { confirm.value = false }, content = `ComposableSingletons$CloudPlansKt`.cancelButtonText) },
        title = `ComposableSingletons$CloudPlansKt`.requestPlanTitle,
        text = `ComposableSingletons$CloudPlansKt`.requestPlanMessage
    )
}
