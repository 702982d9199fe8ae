/*
 * Builds a no-argument callback that launches MuteAuthorRequest in the given scope for the
 * captured moment, so it can be used wherever a () -> Unit is expected.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun MuteAuthorLauncher(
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
): () -> Unit = {
    scope.launch {
        // Each call launches a separate coroutine, using the moment and state holders captured
        // when the callback was built.
        MuteAuthorRequest(
            moment = moment,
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
