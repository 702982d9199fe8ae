/*
 * Acts as a no-argument click handler that likes one moment: each call starts a coroutine in the
 * given scope and passes mutate the endpoint, a body holding only the moment's id, and the shared
 * token, filter, selection, list, loading and error states.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class LikeMomentClick(
    private val scope: CoroutineScope,
    private val moment: MomentItem,
    private val tokenState: MutableState<String>,
    private val author: String,
    private val initialMoment: String,
    private val scopeFilterState: MutableState<String>,
    private val selectedIdState: MutableState<String?>,
    private val itemsState: MutableState<List<MomentItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once without waiting, and each call launches its own request, so
        // repeated clicks send repeated likes.
        scope.launch {
            mutate(
                tokenState,
                author,
                initialMoment,
                scopeFilterState,
                selectedIdState,
                itemsState,
                loadingState,
                errorState,
                "moments/like",
                JSONObject().put("id", moment.id)
            )
        }
    }
}
