/*
 * Sends a moment's new audience to the moments/audience endpoint through mutate, along with the
 * shared state holders.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun AudienceRequest(
    moment: MomentItem,
    audience: String,
    token: MutableState<String>,
    author: String,
    initialMoment: String,
    scopeFilter: MutableState<String>,
    selectedId: MutableState<String?>,
    items: MutableState<List<MomentItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The body carries the moment id and the audience string exactly as passed in, with no
    // checking.
    val body = JSONObject().put("id", moment.id).put("audience", audience)
    mutate(token, author, initialMoment, scopeFilter, selectedId, items, loading, error,
        "moments/audience", body)
}
