/*
 * Turns each Preferences snapshot into the attachment storage setting, read with the repository's
 * key, emitting "nas" whenever that key holds no value.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AttachmentStorageCollector(
    private val collector: FlowCollector<String>,
    private val repository: PrefsRepository
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        val preferences = value as Preferences
        collector.emit(preferences[repository.attachmentKey] ?: "nas")
    }
    
}
