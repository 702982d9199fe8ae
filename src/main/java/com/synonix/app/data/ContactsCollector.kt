/*
 * Turns each Preferences snapshot into a contact list by handing the stored contacts entry, or
 * null when it is absent, to the repository's parser.
 */
package com.synonix.app.data

import com.synonix.app.model.Contact
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ContactsCollector(
    private val collector: FlowCollector<List<Contact>>,
    private val repository: PrefsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.parseContacts(value[PrefsKeys.CONTACTS]))
    }
}
