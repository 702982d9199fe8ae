package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import com.synonix.app.ui.liveApiRequest
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Posts a comment on this moment, then reloads the list from the server.
 */
class MomentsCommentSender(
    private val moment: MomentItem,
    private val author: String,
    private val initialMoment: String,
    private val tokenState: MutableState<String>,
    private val scopeFilterState: MutableState<String>,
    private val selectedIdState: MutableState<String?>,
    private val itemsState: MutableState<List<MomentItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) : suspend (String) -> String? {
    // Returns null on success, otherwise an error message to show.
    override suspend fun invoke(commentText: String): String? {
        // Any throwable from the request or the refresh becomes the returned message, except a
        // cancellation, which is rethrown. A null message falls back to the fixed text.
        return runCatching {
            // Read when invoked, so a token changed after construction is used.
            val token = tokenState.value
            val payload = JSONObject()
                .put("id", moment.id)
                .put("text", commentText)
            liveApiRequest("moments/comment", token, payload)
            // Stored pages are dropped before the refresh so the reload does not reuse pages
            // fetched before this comment.
            MomentsPageMemory.pages.clear()
            refresh(
                tokenState,
                author,
                initialMoment,
                scopeFilterState,
                selectedIdState,
                itemsState,
                loadingState,
                errorState,
                force = true
            )
        }.fold(
            onSuccess = { null },
            onFailure = { if (it is CancellationException) throw it; it.message ?: "评论发送失败，请重试" }
        )
    }
}
