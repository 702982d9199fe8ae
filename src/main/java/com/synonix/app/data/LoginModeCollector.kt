/*
 * Adapts a preferences stream into login-mode strings, emitting one string downstream for each
 * preferences snapshot received.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LoginModeCollector<T>(
    private val collector: FlowCollector<String>,
    private val repository: PrefsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A missing key yields "temporary".
        collector.emit(preferences[repository.loginModeKey] ?: "temporary")
    }
}
