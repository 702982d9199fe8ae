package com.synonix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Clears any earlier sender error before opening the menu for this message.
 */
internal class OpenSenderMenu(private val message: InboxMessage, private val senderError: MutableState<String>, private val senderMenu: MutableState<InboxMessage?>) : () -> Unit { override fun invoke() { senderError.value = ""; senderMenu.value = message } }
