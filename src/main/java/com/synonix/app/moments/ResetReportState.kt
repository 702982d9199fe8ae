/*
 * Returns a callback that makes this moment the report target and clears the previous reason and
 * error.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

fun ResetReportState(
    moment: MomentItem,
    reportTarget: MutableState<String?>,
    reportReason: MutableState<String>,
    error: MutableState<String>,
): () -> Unit = {
    reportTarget.value = moment.id
    reportReason.value = ""
    error.value = ""
}
