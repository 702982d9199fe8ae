/*
 * Passes its state holders unchanged to refresh with a trailing true, so it behaves the same as
 * the action and forced variants.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

suspend fun refreshMomentsAfterSwipe(token: MutableState<String>, author: String, initialMoment: String, scopeFilter: MutableState<String>, selectedId: MutableState<String?>, items: MutableState<List<MomentItem>>, loading: MutableState<Boolean>, error: MutableState<String>) {
    refresh(token, author, initialMoment, scopeFilter, selectedId, items, loading, error, true)
}
