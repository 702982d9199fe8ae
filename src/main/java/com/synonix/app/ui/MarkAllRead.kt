/*
 * Asks the server to mark all inbox messages read and reloads the inbox on success; otherwise it
 * puts the error text, or a fallback, into error, with busy true throughout.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun markAllRead(
  busy: MutableState<Boolean>,
  token: String,
  rows: MutableState<List<InboxMessage>>,
  loading: MutableState<Boolean>,
  page: MutableState<Int>,
  filter: MutableState<String>,
  more: MutableState<Boolean>,
  error: MutableState<String>,
) {
  busy.value = true
  val result = runCatching {
    liveApiRequest("inbox/read-all", token, JSONObject())
  }
  if (result.isSuccess) {
    loadInboxPage(token, rows, loading, page, filter, more, error, true)
  }
  val e = result.exceptionOrNull()
  if (e != null) {
    error.value = e.message ?: "标记失败"
  }
  busy.value = false
}
