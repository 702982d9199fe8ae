/*
 * Builds a no-argument callback that, each time it runs, launches a coroutine in the given scope
 * that performs MuteAuthorRequest for the captured moment's account.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun AuthorActionLauncher(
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
        // MuteAuthorRequest always sends muted as true, so calling this again repeats the same
        // mute.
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
