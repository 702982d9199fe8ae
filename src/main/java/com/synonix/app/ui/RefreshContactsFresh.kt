package com.synonix.app.ui

import androidx.compose.runtime.MutableState

/** Refreshes the contact list, updating the loading, error and contacts states. */
suspend fun refreshContactsFresh(token: String, loading: MutableState<Boolean>, error: MutableState<String>, contacts: MutableState<List<ChatRecipient>>) {
    // All state updates happen inside refresh; this wrapper only passes true as its last flag.
    refreshContacts(token, loading, error, contacts, true)
}
