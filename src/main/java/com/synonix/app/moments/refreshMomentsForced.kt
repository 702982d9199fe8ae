/*
 * Calls refresh with the same arguments in the same order plus a trailing true, which the initial
 * and retry variants leave at its default.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

suspend fun refreshMomentsForced(token: MutableState<String>, author: String, initialMoment: String, scopeFilter: MutableState<String>, selectedId: MutableState<String?>, items: MutableState<List<MomentItem>>, loading: MutableState<Boolean>, error: MutableState<String>) {
    refresh(token, author, initialMoment, scopeFilter, selectedId, items, loading, error, true)
}
