/*
 * Unmutes an author: posts muted=false for the account to the mute endpoint through the shared
 * mutate helper, then drops that account from the local muted list.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun unmuteMomentAuthor(
    token: MutableState<String>,
    author: String,
    account: String,
    initialMoment: String,
    scopeFilter: MutableState<String>,
    selectedId: MutableState<String?>,
    items: MutableState<List<MomentItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    mutedAuthors: MutableState<List<Pair<String, String>>>
) {
    mutate(
        token,
        author,
        initialMoment,
        scopeFilter,
        selectedId,
        items,
        loading,
        error,
        "moments/mute-author",
        JSONObject().put("account", account).put("muted", false)
    )
    // Runs after mutate returns without checking error, removing every pair whose first value is
    // the account.
    mutedAuthors.value = mutedAuthors.value.filterNot { it.first == account }
}
