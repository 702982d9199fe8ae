/*
 * Builds a callback that takes an audience string and, on each call, launches a coroutine in the
 * given scope that runs AudienceRequest for the captured moment, passing every state holder
 * through unchanged.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun AudienceLauncher(
    scope: CoroutineScope,
    moment: MomentItem,
    token: MutableState<String>,
    author: String,
    initialMoment: String,
    scopeFilter: MutableState<String>,
    selectedId: MutableState<String?>,
    items: MutableState<List<MomentItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
): (String) -> Unit = { audience: String ->
    scope.launch {
        // Each call starts its own coroutine, so two quick calls run two requests at the same
        // time.
        AudienceRequest(
            moment = moment,
            audience = audience,
            token = token,
            author = author,
            initialMoment = initialMoment,
            scopeFilter = scopeFilter,
            selectedId = selectedId,
            items = items,
            loading = loading,
            error = error,
        )
    }
}
