/*
 * Wraps a Preferences flow so collectors receive theme strings, with each collection passing the
 * caller and repository into a fresh ThemeCollector.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeFlow(
    private val flow: Flow<Preferences>,
    private val repository: PrefsRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ThemeCollector(collector, repository))
    }
}
