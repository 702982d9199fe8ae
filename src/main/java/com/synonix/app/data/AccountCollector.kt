/*
 * Maps each emitted Preferences snapshot to the stored account string, forwarding an empty string
 * when the key is absent.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AccountCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        val preferences = value as Preferences
        collector.emit(preferences[PrefsKeys.ACCOUNT] ?: "")
    }
    
}
