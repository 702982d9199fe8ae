/*
 * Encrypts a text message, posts it and then reloads the conversation. The busy flag covers the
 * whole attempt. The retry pair links the typed text to its client message id, so a failed send
 * keeps both the text and the id for the next try.
 */
package com.synonix.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.UUID
import kotlinx.coroutines.CancellationException

import org.json.JSONObject

internal suspend fun sendSecureMessage(input: String, busy: MutableState<Boolean>, error: MutableState<String>, retry: MutableState<Pair<String, String>?>, account: String, peer: String, token: String, conv: String, onInput: (String) -> Unit, readOnly: Boolean, total: MutableIntState, olderPage: MutableIntState, context: Context, decoded: Map<String, String>, rows: MutableState<List<SecureDisplayMessage>>, loading: MutableState<Boolean>, connected: MutableState<Boolean>, lastRead: MutableState<String>) {
    busy.value = true
    error.value = ""
    // Reuse the client message id when retrying the same text, so the server can de-duplicate
    val pendingId=retry.value?.takeIf{it.first==input}?.second ?: UUID.randomUUID().toString().also{retry.value=input to it}
    runCatching {
        val encrypted=SecureChatCrypto.encrypt(account,peer,token,conv,pendingId,input)
        // The plain "content" field holds only a fixed placeholder; the real text travels only
        // inside "encrypted".
        val body=JSONObject().put("conversationId",conv).put("type","text").put("content","[加密消息]").put("encrypted",encrypted).put("clientMessageId",pendingId)
        // The input is cleared and the retry pair dropped only after the request returns, so a
        // failed post leaves both in place.
        liveApiRequest("messages",token,body); onInput(""); retry.value=null
        fetchSecureConversation(conv, token, readOnly, total, olderPage, context, account, decoded, rows, loading, connected, error, lastRead)
    }.onFailure { if(it is CancellationException) throw it; error.value=it.message ?: "发送失败，文字已保留" }
    busy.value = false
}
