/*
 * Asks the moments/mute-author endpoint to mute the account behind a moment, through mutate with
 * the shared state holders.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun MuteAuthorRequest(
    moment: MomentItem,
    token: MutableState<String>,
    author: String,
    initialMoment: String,
    scopeFilter: MutableState<String>,
    selectedId: MutableState<String?>,
    items: MutableState<List<MomentItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The body is keyed by account, not moment id, and muted is fixed to true, so this path never
    // unmutes.
    val body = JSONObject()
        .put("account", moment.account)
        .put("muted", true)
    mutate(token, author, initialMoment, scopeFilter, selectedId, items, loading, error,
        "moments/mute-author", body)
}
