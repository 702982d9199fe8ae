/*
 * Packages private-chat creation as a plain callback that launches it in the given scope, so a
 * non-suspending UI handler can trigger it.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreatePrivateChatAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val token: String,
    private val person: ChatRecipient,
    private val encrypted: MutableState<Boolean>,
    private val onSelected: (String, String, String, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Returns at once; busy and error update later from the coroutine.
        scope.launch {
            createPrivateChat(token, busy, error, person, encrypted, onSelected)
        }
    }
}
