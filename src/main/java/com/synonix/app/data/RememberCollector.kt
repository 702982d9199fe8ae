/*
 * Reads the remember flag from each Preferences snapshot and forwards it downstream, treating an
 * unset key as false.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RememberCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        val preferences = value as Preferences
        collector.emit(preferences[PrefsKeys.REMEMBER] ?: false)
    }
    
}
