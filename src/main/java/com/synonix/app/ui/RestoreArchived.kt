/*
 * Calls ClientState.archive with false for the conversation's id, then reloads the archived list
 * and sets status.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.ClientState
import org.json.JSONObject

suspend fun restoreArchived(conversation: JSONObject, token: State<String>, archived: MutableState<List<JSONObject>>, status: MutableState<String>) {
  // Any exception, including a missing "id", skips the reload and sets the failure message.
  try { ClientState.archive(token.value, conversation.getString("id"), false); loadArchive(token, archived); status.value = "已恢复" } catch (e: Exception) { status.value = "恢复失败，请重试" }
}
