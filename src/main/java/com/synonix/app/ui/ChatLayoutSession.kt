package com.synonix.app.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * displayName defaults to contact, so captions show the raw contact string when no separate name
 * is passed.
 */
class ChatLayoutSession(
    val contact: String,
    val token: String,
    val onContact: () -> Unit,
    val onSettings: () -> Unit,
    val displayName: String = contact
) {
    var inputTopPx by mutableStateOf(0f)
    var headerBottomPx by mutableStateOf(0f)
    /** Plain field, not a Compose snapshot state. */
    var replyAttempt: Pair<String, String>? = null

    var reply by mutableStateOf<ChatQuote?>(null)

    var argsState by mutableStateOf<State<Array<Any>>?>(null)
}

/** The open chat's layout session, for the bubbles and captions drawn inside it. */
val LocalChatLayoutSession = compositionLocalOf<ChatLayoutSession?> { null }
