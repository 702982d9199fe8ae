/*
 * Wraps a preferences flow so that each snapshot it emits is mapped to a login-mode string through
 * LoginModeCollector.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoginModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PrefsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a new collection of the upstream flow.
        upstream.collect(LoginModeCollector(collector, repository))
    }
}
