/*
 * Requests a private conversation with one account from the live API, then passes its id on or
 * shows the failure message, with the busy flag set for the duration of the call.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Creates a private conversation with [person] and reports it through [onSelected]. */
suspend fun createPrivateChat(token: String, busy: MutableState<Boolean>, error: MutableState<String>, person: ChatRecipient, encrypted: MutableState<Boolean>, onSelected: (String, String, String, Boolean) -> Unit) {
    busy.value = true; error.value = ""
    runCatching {
        val payload = JSONObject().put("type", "private").put("account", person.account).put("encrypted", encrypted.value)
        // If encryption was requested but the returned conversation isn't marked encrypted, check
        // throws, so its message goes to the error state and no chat is opened.
        liveApiRequest("conversations", token, payload).also { response ->
            check(!encrypted.value || response.getJSONObject("conversation").optBoolean("encrypted")) { "加密聊天尚未开放" }
        }
    }.onSuccess { response ->
        val conversation = response.getJSONObject("conversation")
        onSelected(person.account, person.name, conversation.getString("id"), encrypted.value)
    }.onFailure { error.value = it.message ?: "创建聊天失败，请重试" }
    busy.value = false
}
