package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun requestConsent(busy: MutableState<Boolean>, token: String, accepted: MutableState<Boolean>, terms: MutableState<Boolean>, error: MutableState<String?>) {
        setBusy(busy, true)
        // A reply that is not a JSONObject fails the cast and is reported like a request error.
        runCatching { liveApiRequest("attachments/consent", token, JSONObject().put("accepted", true).put("version", 1)) as JSONObject }
            .onSuccess {
                setAccepted(accepted, true)
                setTerms(terms, false)
            }.onFailure { setError(error, it.message ?: "确认失败") }
        // Runs after either outcome because runCatching absorbs failures.
        setBusy(busy, false)
    }
