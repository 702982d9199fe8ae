package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun clearChatHistory(
  busy: MutableState<Boolean>,
  token: String,
  group: GroupRow,
  clear: MutableState<Boolean>,
  notice: MutableState<String>,
  error: MutableState<String>,
) {
  busy.value = true
  // Any throw from the request, the native cache clear or the page invalidation lands in
  // onFailure, and busy resets either way.
  runCatching {
    val response =
      liveApiRequest(
        "messages/clear",
        token,
        JSONObject().put(
          "conversationId",
          group.id,
        ),
      )
    clearNativeChatCache(
      token,
      response,
    )
    PageReadCache.invalidate(
      token,
      "conversations",
    )
  }.onSuccess {
    clear.value = false
    notice.value = "聊天记录已清空"
  }.onFailure {
    error.value = it.message ?: "清空失败"
  }
  busy.value = false
}
