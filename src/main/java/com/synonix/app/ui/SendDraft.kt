/*
 * Sends the draft text to the conversation in idState through LiveApi and merges the server's
 * stored copy into the message list. The capabilities check and key lookup run before the send, so
 * end-to-end encryption is applied only when the server reports it and the contact has a published
 * key. After a confirmed send it updates the input, scroll position and status; on any
 * non-cancellation failure it shows an error and leaves the input as it was. sendingState is reset
 * in every case.
 */
package com.synonix.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.synonix.app.data.E2EEMessaging
import com.synonix.app.data.LiveApi

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun sendDraft(
    draft: String,
    contact: String,
    listState: LazyListState,
    tokenState: State<String>,
    idState: MutableState<String>,
    meState: State<String>,
    messagesState: MutableState<List<MessageRow>>,
    inputState: MutableState<String>,
    unseenState: MutableState<Boolean>,
    statusState: MutableState<String>,
    errorState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>,
) {
    try {
        var bodyText = draft.trim()
        // Requested on every send, so each message follows the server's current e2ee setting.
        val caps = LiveApi.request("capabilities", tokenState.value)
        var encData: JSONObject? = null
        // Encrypt for the contact only when the server supports it and the contact has a public key
        if (caps.optBoolean("e2ee", false)) {
            val keyData = LiveApi.request("security/keys?account=" + URLEncoder.encode(contact, "UTF-8"), tokenState.value)
            val keyObj = keyData.optJSONObject("key")
            if (keyObj != null && keyObj.has("publicKey")) {
                val pubKey = keyObj.getString("publicKey")
                encData = E2EEMessaging.encrypt(bodyText, pubKey)
                // If encrypt returns null, the trimmed plain text is sent and no encrypted field
                // is added; otherwise content carries only the placeholder text.
                if (encData != null) bodyText = "[E2EE 加密消息]"
            }
        }
        val sendBody = JSONObject().put("conversationId", idState.value).put("type", "text").put("content", bodyText)
        if (encData != null) {
            sendBody.put("encrypted", encData)
        }
        val data = LiveApi.request("messages", tokenState.value, sendBody)
        // The row is built from the server's response rather than the local draft, so its id and
        // content match what the server stored.
        val messageRow = messageRow(data.getJSONObject("message"), meState.value)
        // Any existing row with the same id is removed first, so the message appears once, at the
        // end, even if it was already in the list.
        messagesState.value = messagesState.value.filterNot { it.id == messageRow.id } + messageRow
        // Compares with the untrimmed draft, so text typed after the send began is not wiped.
        if (inputState.value == draft) inputState.value = ""
        if (messagesState.value.isNotEmpty()) listState.animateScrollToItem(messagesState.value.size)
        unseenState.value = false
        statusState.value = "服务器已保存"
        errorState.value = false
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation ends the caller normally instead of showing a
        // failed-send status.
        throw e
    } catch (_: Exception) {
        statusState.value = "发送未确认，草稿已保留；请核对后再试"
        errorState.value = true
    } finally {
        // Runs on success, failure and cancellation alike, so the sending flag never stays set.
        sendingState.value = false
    }
}
