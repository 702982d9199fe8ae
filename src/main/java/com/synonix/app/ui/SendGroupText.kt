package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Sends a text to the group and returns the stored message. clientMessageId makes a retry of a
 * failed send land once; replyToId quotes an earlier message.
 */
internal suspend fun sendGroupText(
    token: String,
    account: String,
    row: GroupRow,
    readReceipts: Boolean,
    clientMessageId: String,
    text: String,
    replyToId: String?,
): JSONObject {
    val body = JSONObject().put("conversationId", row.id).put("type", "text").put("content", text.trim())
        .put("clientMessageId", clientMessageId).put("shareReceipts", readReceipts)
    if (replyToId != null) body.put("replyToId", replyToId)
    return liveApiRequest("messages", token, body).getJSONObject("message").also { rememberMessageSender(it) }
}

/** Sends the text and adds the stored message to the list; a failure keeps the draft and shows why. */
internal suspend fun sendGroupChatMessage(
    messages: MutableState<List<JSONObject>>,
    token: String,
    row: GroupRow,
    text: String,
    clientMessageId: MutableState<String>,
    input: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
) {
    sending.value = true
    error.value = ""
    runCatching { sendGroupText(token, "", row, true, clientMessageId.value, text, null) }
        .onSuccess {
            messages.value = messages.value + it
            input.value = ""
        }
        .onFailure { error.value = it.message ?: "群消息发送失败" }
    sending.value = false
}
