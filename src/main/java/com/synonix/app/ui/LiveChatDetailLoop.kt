/*
 * Keeps one contact's chat view in sync by polling the server until the scope is cancelled. Each
 * pass resolves the conversation id if it is still unknown, loads the full history once, and then
 * requests incremental updates from a cursor. If the server lacks the updates endpoint, it falls
 * back to reloading the whole history every pass. All results go into the passed Compose state
 * holders, and failures only set the status and error flags before the loop retries.
 */
package com.synonix.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.LiveApi
import com.synonix.app.data.LiveFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun liveChatDetailLoop(
    scope: CoroutineScope,
    contact: String,
    idState: MutableState<String>,
    tokenState: State<String>,
    canSendState: MutableState<Boolean>,
    temporaryUntilState: MutableState<String>,
    meState: State<String>,
    listState: LazyListState,
    messagesState: MutableState<List<MessageRow>>,
    initialState: MutableState<Boolean>,
    unseenState: MutableState<Boolean>,
    statusState: MutableState<String>,
    errorState: MutableState<Boolean>,
) {
    // A value of -1 means no history has been loaded yet; afterwards it holds the loaded row
    // count, then the cursor the server returns.
    var cursor = -1
    // This is cleared for good on a 404 or 405 from the updates endpoint, so every later pass
    // reloads the full history.
    var upgradeToRealtimePush = true
    while (scope.isActive) {
        try {
            // An empty id means the conversation is not resolved yet; once set, it is reused on
            // later passes.
            if (idState.value.isEmpty()) {
                val response = LiveApi.request(
                    "conversations",
                    tokenState.value,
                    JSONObject().put("account", contact),
                )
                val conversation = response.getJSONObject("conversation")
                idState.value = conversation.getString("id")
                canSendState.value = conversation.optBoolean("canSendMessages", true)
                // optString yields the text "null" for a JSON null, so that case becomes an empty
                // string.
                temporaryUntilState.value = conversation.optString("temporaryExpiresAt").takeUnless { it == "null" }.orEmpty()
            }
            if (cursor < 0 || !upgradeToRealtimePush) {
                val loaded = LiveApi.messages(idState.value, tokenState.value)
                val decryptedHistory = withContext(Dispatchers.Default) { decryptMessages(loaded, meState) }
                val rows = withContext(Dispatchers.Default) { buildHistoryRows(decryptedHistory, meState) }
                updateRows(listState, messagesState, initialState, unseenState, rows)
                // For example, 30 history rows make the next updates request start at cursor 30.
                cursor = rows.size
            } else {
                try {
                    val update = LiveApi.updates(tokenState.value, cursor, idState.value)
                    // A reset clears the rows and sets the cursor to -1; continue skips the delay,
                    // so the history reloads at once.
                    if (update.optBoolean("reset")) {
                        messagesState.value = emptyList()
                        initialState.value = true
                        cursor = -1
                        continue
                    }
                    val conversation = update.getJSONObject("conversation")
                    canSendState.value = conversation.optBoolean("canSendMessages", true)
                    temporaryUntilState.value = conversation.optString("temporaryExpiresAt").takeUnless { it == "null" }.orEmpty()
                    val items = update.getJSONArray("messages")
                    val decrypted = withContext(Dispatchers.Default) { decryptMessagesFromArray(items, meState) }
                    val additions = withContext(Dispatchers.Default) { buildUpdateRows(items, meState) }
                    if (additions.isNotEmpty()) updateRows(listState, messagesState, initialState, unseenState, additions)
                    cursor = update.getInt("cursor")
                } catch (failure: LiveFailure) {
                    // Servers without the updates endpoint fall back to full history polling.
                    if (failure.status in listOf(404, 405)) {
                        upgradeToRealtimePush = false
                        // continue skips the status update and the delay, so the fallback history
                        // load runs immediately.
                        continue
                    } else throw failure
                }
            }
            statusState.value = LiveApi.networkLabel() + if (upgradeToRealtimePush) " · 实时同步中" else " · 已连接"
            errorState.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            statusState.value = LiveApi.connectionHint(error)
            errorState.value = true
        }
        // The loop waits 2 s after an error or in fallback mode, and 50 ms between update requests
        // otherwise.
        delay(if (errorState.value || !upgradeToRealtimePush) 2_000 else 50)
    }
}
