/*
 * Flips the subscription to a moment's account by posting to moments/subscribe through mutate,
 * along with the shared state holders.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun SubscribeRequest(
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
    // subscribed is sent as the inverse of the moment's current flag, so a moment with subscribed
    // true sends false and one with false sends true.
    val body = JSONObject()
        .put("account", moment.account)
        .put("subscribed", !moment.subscribed)
    mutate(token, author, initialMoment, scopeFilter, selectedId, items, loading, error,
        "moments/subscribe", body)
}
