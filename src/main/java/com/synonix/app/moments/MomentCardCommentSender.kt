package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun sendMomentCardComment(
    onComment: suspend (String) -> String?,
    commentBusy: MutableState<Boolean>,
    commentError: MutableState<String>,
    comment: MutableState<String>
) {
    commentBusy.value = true
    commentError.value = ""
    // onComment returns an error message, or null when the comment was sent
    val error = try {
        onComment(comment.value.trim())
    } catch (e: Exception) {
        // Exceptions become the shown message, so the busy flag below is reset; a cancellation,
        // which comes when the card's scope ends, is rethrown.
        if (e is CancellationException) throw e
        e.message ?: "评论发送失败，请重试"
    }
    if (error == null) {
        // Cleared only on success; the text is kept for a retry.
        comment.value = ""
    } else {
        commentError.value = error
    }
    commentBusy.value = false
}
