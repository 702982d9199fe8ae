/*
 * Posts a moment report built from the trimmed reason, then either clears the report target and
 * writes a receipt or stores the error message.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import com.synonix.app.ui.liveApiRequest
import org.json.JSONObject

suspend fun submitReport(reportBusy: MutableState<Boolean>, id: String, token: MutableState<String>, reportReason: MutableState<String>, reportTarget: MutableState<String?>, reportReceipt: MutableState<String>, error: MutableState<String>) {
    // Cleared after runCatching returns, on success and failure alike.
    reportBusy.value = true
    runCatching {
        val json = JSONObject().put("type", "moment").put("targetId", id).put("reason", reportReason.value.trim())
        liveApiRequest("reports", token.value, json)
    }.onSuccess { data ->
        reportTarget.value = null
        val duplicate = data.optBoolean("duplicate")
        val reportId = data.optJSONObject("report")?.optString("id")
        val receiptPrefix = if (duplicate) "已有待处理举报，编号：" else "举报已提交，编号："
        // A missing report id leaves only the prefix, and duplicate picks the pending-report
        // wording.
        reportReceipt.value = receiptPrefix + (reportId ?: "")
    }.onFailure {
        error.value = it.message ?: "举报失败"
    }
    reportBusy.value = false
}
