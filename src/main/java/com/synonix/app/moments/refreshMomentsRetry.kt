/*
 * Calls refresh exactly as the initial variant does, so the trailing parameter keeps its default
 * instead of the true passed elsewhere.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

suspend fun refreshMomentsRetry(token: MutableState<String>, author: String, initialMoment: String, scopeFilter: MutableState<String>, selectedId: MutableState<String?>, items: MutableState<List<MomentItem>>, loading: MutableState<Boolean>, error: MutableState<String>) {
    refresh(token, author, initialMoment, scopeFilter, selectedId, items, loading, error)
}
