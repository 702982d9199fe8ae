/*
 * Forwards every state holder to refresh unchanged and omits the trailing argument, so refresh
 * uses its default value for it.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

suspend fun refreshMomentsInitial(token: MutableState<String>, author: String, initialMoment: String, scopeFilter: MutableState<String>, selectedId: MutableState<String?>, items: MutableState<List<MomentItem>>, loading: MutableState<Boolean>, error: MutableState<String>) {
    refresh(token, author, initialMoment, scopeFilter, selectedId, items, loading, error)
}
