/*
 * Forwards all state holders to refresh unchanged and appends true as the trailing argument, as
 * the swipe and forced variants also do.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

suspend fun refreshMomentsAfterAction(token: MutableState<String>, author: String, initialMoment: String, scopeFilter: MutableState<String>, selectedId: MutableState<String?>, items: MutableState<List<MomentItem>>, loading: MutableState<Boolean>, error: MutableState<String>) {
    refresh(token, author, initialMoment, scopeFilter, selectedId, items, loading, error, true)
}
