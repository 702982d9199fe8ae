package com.synonix.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun refreshInbox(
  token: String,
  rows: MutableState<List<InboxMessage>>,
  loading: MutableState<Boolean>,
  page: MutableState<Int>,
  filter: MutableState<String>,
  more: MutableState<Boolean>,
  error: MutableState<String>,
) {
  // Always passes true as loadInboxPage's last argument, unlike callers choosing otherwise.
  loadInboxPage(token, rows, loading, page, filter, more, error, true)
}
