package com.synonix.app.ui

import androidx.compose.runtime.State
import com.synonix.app.data.ClientState
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.withTimeout

suspend fun logoutAndClear(repository: PrefsRepository, onLogout: () -> Unit, token: State<String>) {
  // A failed or timed-out server logout does not stop the local sign-out
  runCatching { withTimeout(5000) { logoutRequest(token) } }
  // Credentials and client state are cleared before onLogout runs, so the callback sees a
  // signed-out state.
  repository.clearCredentials()
  ClientState.reset()
  onLogout()
}
