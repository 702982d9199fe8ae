package com.synonix.app.moments

import androidx.compose.runtime.MutableState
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
    private val selectedIdState: MutableState<String>,
    private val itemsState: MutableState<List<MomentItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) {
    /**
     * The caller supplies the coroutine. Nothing is caught here, so exceptions from mutateMoments
     * reach the caller.
     */
    suspend operator fun invoke() {
        mutateMoments(
            tokenState = tokenState,
            author = author,
            initialMoment = initialMoment,
            scopeFilterState = scopeFilterState,
            selectedIdState = selectedIdState,
            itemsState = itemsState,
            loadingState = loadingState,
            errorState = errorState,
            endpoint = "moments/delete",
            payload = JSONObject().put("id", moment.id)
        )
    }
}
