/*
 * Clears a chat's message history on the server, either for one contact or for one group, then
 * updates the local cache and the caller's Compose state. Each overload sets busy and runs the
 * request and cache clearing inside one runCatching. It reports the outcome through the
 * MutableState flags it is given.
 */
package com.synonix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun clearChatHistory(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    token: String,
    contact: String,
    context: Context,
    onBack: () -> Unit,
    clearOpen: MutableState<Boolean>,
) {
    busy.value = true
    error.value = ""
    // The request and clearNativeChatCache share one runCatching, so a failure in either skips the
    // whole success branch and only sets error.
    runCatching {
        val response = liveApiRequest("messages/clear", token, JSONObject().put("account", contact))
        clearNativeChatCache(token, response)
    }
        .onSuccess {
            clearOpen.value = false
            resetHomePrivateHistory(ProfileCardMemory.account, contact)
            Toast.makeText(context, "聊天记录已清空", Toast.LENGTH_SHORT).show()
            onBack()
        }
        .onFailure { error.value = it.message ?: "清空失败，请重试" }
    // runCatching absorbs the failure, so busy is reset on both paths.
    busy.value = false
}


suspend fun clearChatHistory(
  busy: MutableState<Boolean>,
  token: String,
  group: GroupRow,
  clear: MutableState<Boolean>,
  notice: MutableState<String>,
  error: MutableState<String>,
) {
  busy.value = true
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
    // Runs only after the request and clearNativeChatCache have returned without throwing.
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
