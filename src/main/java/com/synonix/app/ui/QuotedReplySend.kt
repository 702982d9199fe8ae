/*
 * Sends a text reply that quotes an earlier message and adds the server's returned message to the
 * shared message list. The flag at index 19 stays true for the whole call, while the client
 * message id lives in the session, so a failed send keeps the text and the same id for a retry.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class QuotedReplySend(
    private val input: MutableState<Any?>,
    private val quoted: ChatQuote,
    private val session: ChatLayoutSession,
    private val args: Array<Any?>
) {
    suspend fun send(scope: CoroutineScope) {
        chatComposerState(args, 19).value = true
        val text = input.value?.toString().orEmpty()
        val conversationId = chatComposerState(args, 15).value?.toString().orEmpty()
        val key = "${quoted.id}|$text"
        // The key joins quote id and text, so id 7 with "hi" gives "7|hi"; changing either one
        // yields a new UUID.
        fun freshAttempt(): String = UUID.randomUUID().toString().also { session.replyAttempt = key to it }
        // Reuse the client message id while retrying the same quote and text
        val clientMessageId = session.replyAttempt?.takeIf { it.first == key }?.second ?: freshAttempt()
        runCatching {
            val response = liveApiRequest("messages", session.token, JSONObject().put("conversationId", conversationId).put("type", "text").put("content", text).put("replyToId", quoted.id).put("clientMessageId", clientMessageId))
            val message = response.getJSONObject("message")
            val currentUser = (args[9] as State<*>).value?.toString().orEmpty()
            val msg = messageRow(message, currentUser)
            // A missing or non-list value counts as empty. A row the live updates already added is
            // replaced, not repeated.
            chatComposerState(args, 16).value = (chatComposerState(args, 16).value as? List<*>).orEmpty().filterNot { (it as? MessageRow)?.id == msg.id } + msg
            input.value = ""; session.reply = null; session.replyAttempt = null; chatComposerState(args, 5).value = false
        }.onFailure { chatComposerState(args, 6).value = it.message ?: "引用发送失败，文字已保留"; chatComposerState(args, 5).value = true }
        // Runs after both outcomes, because runCatching catches any exception from the request or
        // parsing.
        chatComposerState(args, 19).value = false
    }
}
