package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Deletes the moment. Unlike the like handler, it launches nothing itself.
 */
class MomentDeleter(
    private val moment: MomentItem,
    private val tokenState: MutableState<String>,
    private val author: String,
    private val initialMoment: String,
    private val scopeFilterState: MutableState<String>,
    private val selectedIdState: MutableState<String?>,
    private val itemsState: MutableState<List<MomentItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) {
    /**
     * The caller supplies the coroutine. Nothing is caught here, so exceptions from mutate
     * reach the caller.
     */
    suspend operator fun invoke() {
        mutate(
            tokenState,
            author,
            initialMoment,
            scopeFilterState,
            selectedIdState,
            itemsState,
            loadingState,
            errorState,
            "moments/delete",
            JSONObject().put("id", moment.id)
        )
    }
}

/** Builds the confirmed-delete handler of a moment card: each call deletes the moment in scope. */
fun MomentDeleteLauncher(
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
    scope.launch { MomentDeleter(moment, token, author, initialMoment, scopeFilter, selectedId, items, loading, error)() }
}
