/*
 * Builds a Compose dialog for reporting a conversation, plus a helper that turns a report reply
 * into a receipt line. The dialog keeps the reason, both checkboxes, the chosen span and the
 * custom start and end times in remembered state. On submit, a coroutine turns the span into a
 * start/end window, builds a JSON body and passes it to liveApiRequest under "reports". The reply
 * goes to onSubmitted; on failure the exception message is shown instead. While the submitting
 * flag is set, every input is disabled and outside dismissal is ignored.
 */
package com.synonix.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Builds the receipt text from a report reply: a status prefix followed by the report id.
 */
internal fun reportReceiptText(response: JSONObject): String {
    // The flags are checked in order, so a reply with both evidenceUpdated and duplicate true gets
    // the evidence-updated prefix.
    val prefix = when {
        response.optBoolean("evidenceUpdated") -> "举报取证授权已更新，编号："
        response.optBoolean("duplicate") -> "该对话已有待处理举报，编号："
        else -> "举报已提交，编号："
    }
    // If the reply has no "report" object, optJSONObject gives null and orEmpty leaves the id part
    // blank, so only the prefix is returned.
    return prefix + (response.optJSONObject("report")?.optString("id").orEmpty())
}

@Composable
internal fun ConversationReportDialog(
    account: String,
    token: String,
    onDismiss: () -> Unit,
    conversationId: String = "",
    onSubmitted: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reason by remember { mutableStateOf("") }
    var evidenceAuthorized by remember { mutableStateOf(false) }
    var attachmentIssue by remember { mutableStateOf(false) }
    var timeSpan by remember { mutableStateOf("24h") }
    // remember evaluates this once, on first composition, so the default custom start stays 24
    // hours before the dialog opened, not before each recomposition.
    var customStartMillis by remember { mutableStateOf(System.currentTimeMillis() - 86_400_000) }
    var customEndMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var submitting by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf("") }

    // Opens a date picker, then a time picker when a date is chosen, and reports the combined
    // local time as epoch millis. Both pickers start from initialMillis.
    fun pickDateTime(initialMillis: Long, onPicked: (Long) -> Unit) {
        val calendar = Calendar.getInstance().apply { timeInMillis = initialMillis }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        calendar.set(year, month, day, hour, minute, 0)
                        // Seconds were zeroed by the set call above. Milliseconds keep the
                        // Calendar's earlier value unless cleared here, so without this line the
                        // result would not land on the exact minute.
                        calendar.set(Calendar.MILLISECOND, 0)
                        onPicked(calendar.timeInMillis)
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
                ).show()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // The reason is trimmed before its length is checked, so " a " counts as 1 character and keeps
    // submit disabled. An attachment report also needs evidence authorization, but a plain report
    // does not.
    val canSubmit = !submitting &&
        reason.trim().length >= 2 &&
        (!attachmentIssue || evidenceAuthorized)

    // onDismissRequest does nothing while a request is running, so tapping outside or pressing
    // back cannot close the dialog mid-submit.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("Report conversation") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Any edit that would make the text longer than 500 characters is rejected whole,
                // so an oversized paste is dropped rather than cut short.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { if (it.length <= 500) reason = it },
                    minLines = 3,
                    enabled = !submitting,
                    label = { Text("Reason") },
                    supportingText = { Text("Up to 500 characters") },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = attachmentIssue,
                        onCheckedChange = { attachmentIssue = it },
                        enabled = !submitting
                    )
                    Text("涉及附件内容", style = MaterialTheme.typography.bodyMedium)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = evidenceAuthorized,
                        onCheckedChange = { evidenceAuthorized = it },
                        enabled = !submitting
                    )
                    Text(
                        "授权审核所选时间范围内的双方对话",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    "附件举报需要上述授权；加密附件未提供审核副本时仍不可读取。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The span controls appear only when authorized, which matches the submit code:
                // startAt and endAt are sent only in that case.
                if (evidenceAuthorized) {
                    Text("选择时间跨度", style = MaterialTheme.typography.titleSmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each pair holds the value stored in timeSpan and its chip label. The
                        // stored values must match the keys in the submit code's when expression.
                        listOf("1h" to "1小时", "24h" to "24小时", "7d" to "7天").forEach { (value, label) ->
                            FilterChip(
                                selected = timeSpan == value,
                                onClick = { timeSpan = value },
                                label = { Text(label) },
                                enabled = !submitting
                            )
                        }
                    }
                    FilterChip(
                        selected = timeSpan == "custom",
                        onClick = { timeSpan = "custom" },
                        label = { Text("Custom") },
                        enabled = !submitting
                    )
                    // Custom start and end are chosen separately, and neither picker checks them
                    // against the other.
                    if (timeSpan == "custom") {
                        TextButton(
                            enabled = !submitting,
                            onClick = { pickDateTime(customStartMillis) { customStartMillis = it } }
                        ) {
                            Text("开始：" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(customStartMillis)))
                        }
                        TextButton(
                            enabled = !submitting,
                            onClick = { pickDateTime(customEndMillis) { customEndMillis = it } }
                        ) {
                            Text("结束：" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(customEndMillis)))
                        }
                    }
                }
                if (errorText.isNotBlank()) {
                    Text(errorText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = canSubmit,
                onClick = {
                    scope.launch {
                        // submitting is set inside the launched coroutine. It disables the inputs
                        // and the Cancel button and changes this button's label until it is reset
                        // below.
                        submitting = true
                        errorText = ""
                        // runCatching turns any exception thrown while building the body or
                        // sending it into a failure, so the dialog stays open and shows the error.
                        runCatching {
                            val now = System.currentTimeMillis()
                            // For presets, the window ends at now. For example, "7d" gives startAt
                            // = now − 604,800,000 ms (7 × 24 × 3,600,000). Any value other than
                            // "1h", "7d" or "custom" falls to the 24-hour default.
                            val startAt = if (timeSpan == "custom") customStartMillis else now - when (timeSpan) {
                                "1h" -> 3_600_000L
                                "7d" -> 604_800_000L
                                else -> 86_400_000L
                            }
                            val endAt = if (timeSpan == "custom") customEndMillis else now
                            val body = JSONObject()
                                .put("type", "conversation")
                                .put("account", account)
                                .put("reason", reason.trim())
                                .put("attachmentIssue", attachmentIssue)
                                .put("evidenceAuthorized", evidenceAuthorized)
                            // A blank conversationId leaves targetId out of the body entirely.
                            if (conversationId.isNotBlank()) body.put("targetId", conversationId)
                            if (evidenceAuthorized) {
                                body.put("startAt", startAt)
                                body.put("endAt", endAt)
                            }
                            // This call's result is the value runCatching passes to onSuccess, so
                            // it is the JSONObject handed to onSubmitted.
                            liveApiRequest("reports", token, body)
                        }.onSuccess(onSubmitted).onFailure {
                            // If the exception has no message, a fixed retry prompt is shown
                            // instead.
                            errorText = it.message ?: "举报提交失败，请重试"
                        }
                        // This runs after both success and failure, so the inputs are enabled
                        // again either way. The dialog is not closed here; closing is left to the
                        // caller's callbacks.
                        submitting = false
                    }
                }
            ) { Text(if (submitting) "提交中" else "提交举报") }
        },
        dismissButton = {
            TextButton(
                enabled = !submitting,
                onClick = onDismiss
            ) { Text("Cancel") }
        }
    )
}
