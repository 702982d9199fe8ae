/*
 * Asks the server to hide one inbox message; on success it clears the selected and pending-delete
 * messages and reloads the inbox, and on failure it shows the error and clears only the pending
 * delete.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun hideInboxMessage(
  busy: MutableState<Boolean>,
  token: String,
  message: InboxMessage,
  selected: MutableState<InboxMessage?>,
  deleting: MutableState<InboxMessage?>,
  rows: MutableState<List<InboxMessage>>,
  loading: MutableState<Boolean>,
  page: MutableState<Int>,
  filter: MutableState<String>,
  more: MutableState<Boolean>,
  error: MutableState<String>,
) {
  busy.value = true
  val result = runCatching {
    liveApiRequest("inbox/hide", token, JSONObject().put("id", message.id))
  }
  if (result.isSuccess) {
    selected.value = null
    deleting.value = null
    loadInboxPage(token, rows, loading, page, filter, more, error, true)
  }
  val e = result.exceptionOrNull()
  if (e != null) {
    error.value = e.message ?: "删除失败"
    deleting.value = null
  }
  // runCatching absorbs a failed request, so busy is also reset after a failed request.
  busy.value = false
}
