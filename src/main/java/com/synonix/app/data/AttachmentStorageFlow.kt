/*
 * Adapts a Preferences flow into a string flow of the attachment storage setting, with each
 * collect call wrapping the caller in a new AttachmentStorageCollector.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AttachmentStorageFlow(
    private val flow: Flow<Preferences>,
    private val repository: PrefsRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AttachmentStorageCollector(collector, repository))
    }
}
