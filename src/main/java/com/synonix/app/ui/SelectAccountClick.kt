package com.synonix.app.ui

import androidx.compose.runtime.MutableState

/** A contact row's tap: marks the contact's account as the selected one. */
internal class SelectAccountClick(
    private val contact: ContactView,
    private val selected: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = contact.account
    }
}
