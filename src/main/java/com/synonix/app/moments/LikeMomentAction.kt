/*
 * Likes one moment when called as a plain function. Each call starts a coroutine in the given
 * scope that passes the shared token, author, filter, selection, list, loading and error states to
 * mutate. It also passes the moments/like endpoint and a JSON body whose only field is the
 * moment's id.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class LikeMomentAction(
    private val scope: CoroutineScope,
    private val moment: MomentItem,
    private val tokenState: MutableState<String>,
    private val author: String,
    private val initialMoment: String,
    private val scopeFilter: MutableState<String>,
    private val selectedId: MutableState<String?>,
    private val items: MutableState<List<MomentItem>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // invoke returns once the coroutine is launched, and the request finishes later;
        // cancelling scope cancels it.
        scope.launch {
            mutate(
                tokenState,
                author,
                initialMoment,
                scopeFilter,
                selectedId,
                items,
                loading,
                error,
                "moments/like",
                JSONObject().put("id", moment.id)
            )
        }
    }
}
