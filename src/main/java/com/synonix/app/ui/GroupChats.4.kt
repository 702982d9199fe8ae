package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import org.json.JSONObject

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState(state: MutableState<String>): String = state.value

private suspend fun refreshGroupChat(
    group: GroupRow,
    token: String,
    messages: MutableState<List<JSONObject>>,
    status: MutableState<String>,
) {
    val result =
        runCatching {
            // Encoding keeps characters like & or = in the id from breaking the query.
            val encodedId = URLEncoder.encode(group.id, "UTF-8")
            val firstPath = "messages?conversationId=$encodedId&pageSize=100"
            val firstPage = liveApiFreshRequest(firstPath, token) as JSONObject
            val total = firstPage.optInt("total")
            // Ceiling division: a total of 250 gives page 3, which holds the last 50 messages.
            val finalPage = (total + 99) / 100
            val loaded = firstPage
            // With more than one page of history, only the last page is loaded.
            val page =
                if (total > 100) {
                    val lastPath = "messages?conversationId=$encodedId&pageSize=100&page=$finalPage"
                    liveApiFreshRequest(lastPath, token) as JSONObject
                } else {
                    loaded
                }
            val array = page.optJSONArray("messages")
            buildList<JSONObject> {
                // A missing messages array yields an empty list, which still replaces the shown
                // messages.
                for (i in 0 until (array?.length() ?: 0)) {
                    add(array!!.getJSONObject(i))
                }
            }
        }

    result
        .onSuccess {
            it.forEach(::RememberMessageSender)
            messages.value = it
            status.value = ""
        }
        .onFailure {
            // On failure the previous message list is kept; only the status text changes.
            status.value = it.message ?: "消息同步失败"
        }
}
