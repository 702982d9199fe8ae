package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun archiveConversation(
  busy: MutableState<Boolean>,
  token: String,
  group: GroupRow,
  onRemoved: () -> Unit,
  remove: MutableState<Boolean>,
  error: MutableState<String>,
) {
  busy.value = true
  runCatching {
    liveApiRequest(
      "conversation-archive",
      token,
      JSONObject().put(
        "conversationId",
        group.id,
      ).put(
        "archived",
        true,
      ),
    )
  }.onSuccess {
    // Reached only when the request returns without throwing; on failure the dialog stays open and
    // shows the error.
    remove.value = false
    onRemoved()
  }.onFailure {
    error.value = it.message ?: "移除失败"
  }
  busy.value = false
}
