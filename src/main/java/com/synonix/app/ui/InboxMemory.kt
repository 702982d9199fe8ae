package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf

/** What the inbox last loaded, kept while the app runs: the unread count per token, the first pages per "token:filter". */
internal object InboxMemory {
    val unread = mutableStateMapOf<String, Int>()
    val pages = mutableMapOf<String, List<InboxMessage>>()
}
