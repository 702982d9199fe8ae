/*
 * Adapts a Boolean toggle callback into a background call to mutate. Each call launches its own
 * coroutine in the given scope. It hands over the shared state holders, the path
 * "moments/permissions", and a JSON body with this moment's id and the new flag.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sends the moment's new download permission to the server when toggled. */
internal class PermissionToggleHandler(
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
) : (Boolean) -> Unit {
    /**
     * Returns at once. The work runs in the launched coroutine and stops if the scope is
     * cancelled.
     */
    override fun invoke(allow: Boolean) {
        scope.launch {
            // The body is built fresh on each toggle, so allowDownload always carries the value
            // just chosen.
            mutate(
                tokenState,
                author,
                initialMoment,
                scopeFilterState,
                selectedIdState,
                itemsState,
                loadingState,
                errorState,
                "moments/permissions",
                JSONObject().put("id", moment.id).put("allowDownload", allow)
            )
        }
    }
}
