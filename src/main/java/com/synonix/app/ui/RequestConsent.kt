/*
 * Sends the user's acceptance of the attachment terms to the server, setting accepted and clearing
 * terms on success.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun requestConsent(busy: MutableState<Boolean>, token: String, accepted: MutableState<Boolean>, terms: MutableState<Boolean>, error: MutableState<String?>) {
        busy.value = true
        runCatching { liveApiRequest("attachments/consent", token, JSONObject().put("accepted", true).put("version", 1)) }
            .onSuccess {
                accepted.value = true
                terms.value = false
            }.onFailure { error.value = it.message ?: "确认失败" }
        // busy is reset after success and failure alike, since runCatching absorbs the request's
        // exception.
        busy.value = false
    }
