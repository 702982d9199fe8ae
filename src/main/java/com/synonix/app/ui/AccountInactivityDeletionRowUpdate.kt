package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// The switch callback of AccountInactivityDeletionRow: it calls updateInactivityDeletion.
internal class AccountInactivityDeletionRowUpdate(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val token: State<String>,
    private val checked: MutableState<Boolean>,
    private val status: MutableState<String>
) : (Boolean) -> Unit {
    /**
     * The switch's new value is passed after the captured state.
     */
    override fun invoke(enabled: Boolean) {
        // Each call acts on the scope and states captured when this reference was built.
        updateInactivityDeletion(scope, busy, token, checked, status, enabled)
    }
}
