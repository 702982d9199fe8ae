/*
 * Exposes contacts as a cold Flow: each collect call wraps the downstream collector in a new
 * ContactsCollector and collects the Preferences upstream through it.
 */
package com.synonix.app.data

import com.synonix.app.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ContactsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PrefsRepository,
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        upstream.collect(ContactsCollector(collector, repository))
    }
}
