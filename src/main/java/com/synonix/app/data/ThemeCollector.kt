/*
 * Extracts the theme name from every Preferences snapshot using the repository's theme key, and
 * forwards "system" when no theme has been stored.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeCollector(
    private val collector: FlowCollector<String>,
    private val repository: PrefsRepository
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        val preferences = value as Preferences
        collector.emit(preferences[repository.themeKey] ?: "system")
    }
    
}
