/*
 * Renders one lazy-list row per contact by reading the current account name and token, then
 * handing them to ContactCard with a per-contact selection handler.
 */
package com.synonix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// LazyColumn item content for contacts: reads the account and token state,
// then delegates to ContactCard.
class ContactItemContent(
    private val items: List<Any?>,
    private val myAccountState: androidx.compose.runtime.State<String>,
    private val tokenState: androidx.compose.runtime.State<String>,
    private val selectedAccountState: MutableState<Any?>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Every entry in items must be a ContactView, or this cast throws.
        val contact = items[index] as ContactView
        // Reading the state values here makes the row recompose when they change.
        val accountName = this.myAccountState.value
        val token = this.tokenState.value
        // Keyed on contact, so the handler is rebuilt only when the contact changes.
        val onSelect = remember(contact) { SelectAccountClick(contact, selectedAccountState) }
        ContactCard(contact, accountName, token, onSelect)
    }
}
