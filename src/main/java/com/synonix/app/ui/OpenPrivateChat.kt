package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Opens a private conversation with the sender of message; only a successful request closes the menu and
 * sets the peer.
 */
internal suspend fun openPrivateChat(
  busy: MutableState<Boolean>,
  token: String,
  message: InboxMessage,
  senderMenu: MutableState<InboxMessage?>,
  privatePeer: MutableState<InboxMessage?>,
  senderError: MutableState<String>,
) {
  busy.value = true
  val result = runCatching {
    liveApiRequest(
      "conversations",
      token,
      JSONObject().put("type", "private").put("account", message.senderAccount),
    )
  }
  // On failure senderMenu stays open, so the error shows beside it.
  if (result.isSuccess) {
    senderMenu.value = null
    privatePeer.value = message
  }
  val e = result.exceptionOrNull()
  if (e != null) {
    senderError.value = e.message ?: "暂时无法发起私信"
  }
  busy.value = false
}
