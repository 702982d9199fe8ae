/*
 * Archives a conversation in two ways. The first looks up the one-to-one chat with a given account
 * and archives it through ClientState. The second sends an archive request for a known group's id.
 * Both report the outcome through Compose state.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.ClientState
import com.synonix.app.data.LiveApi
import org.json.JSONObject

internal suspend fun archiveConversation(token: State<String>, account: String, status: MutableState<String>) {
    try {
        val response = LiveApi.request("conversations", token.value)
        val array = response.getJSONArray("conversations")
        // Picks the first conversation with exactly two participants where one of them is the
        // account, so a group chat that includes that account is skipped.
        val row = (0 until array.length()).map(array::getJSONObject).firstOrNull { item ->
            val members = item.getJSONArray("participants")
            members.length() == 2 && (0 until members.length()).any { members.getString(it) == account }
        }
        if (row == null) status.value = "尚未建立聊天"
        else {
            ClientState.archive(token.value, row.getString("id"), true)
            status.value = "已移入最近删除"
        }
    } catch (_: Exception) {
        status.value = "操作失败，请重试"
    }
}


suspend fun archiveConversation(
  busy: MutableState<Boolean>,
  token: String,
  group: GroupRow,
  onRemoved: () -> Unit,
  remove: MutableState<Boolean>,
  error: MutableState<String>,
) {
  busy.value = true
  // runCatching holds any failure, so busy is always cleared at the end.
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
    remove.value = false
    onRemoved()
  }.onFailure {
    error.value = it.message ?: "移除失败"
  }
  busy.value = false
}
