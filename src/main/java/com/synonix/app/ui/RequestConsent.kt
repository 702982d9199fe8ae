package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun requestConsent(busy: MutableState<Boolean>, token: String, accepted: MutableState<Boolean>, terms: MutableState<Boolean>, error: MutableState<String?>) {
        busy.value = true
        // A reply that is not a JSONObject fails the cast and is reported like a request error.
        runCatching { liveApiRequest("attachments/consent", token, JSONObject().put("accepted", true).put("version", 1)) as JSONObject }
            .onSuccess {
                accepted.value = true
                terms.value = false
            }.onFailure { error.value = it.message ?: "确认失败" }
        // Runs after either outcome because runCatching absorbs failures.
        busy.value = false
    }
