package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearDraftAfterSend(
    private val context: Context,
    private val account: String,
    private val conv: String,
    private val draft: MutableState<String>,
    private val pendingUri: MutableState<String?>,
) {
    suspend operator fun invoke(sent: Boolean) {
        // Reload runs on IO; the draft clears only after it finishes, back on the caller's
        // context, and only when the message was sent.
        withContext(Dispatchers.IO) { readCachedConversation(context, account, conv) }
        if (!sent) return
        draft.value = ""
        pendingUri.value = null
    }
}
