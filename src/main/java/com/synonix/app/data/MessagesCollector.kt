/*
 * Converts each Preferences snapshot into chat messages by passing the stored messages entry, null
 * when it is absent, to the repository's parser.
 */
package com.synonix.app.data

import com.synonix.app.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MessagesCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val repository: PrefsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.parseMessages(value[PrefsKeys.MESSAGES]))
    }
}
