/*
 * Wraps a Preferences flow as a message-list flow; collection is lazy, and each collect runs the
 * upstream through its own MessagesCollector bound to the shared repository.
 */
package com.synonix.app.data

import com.synonix.app.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MessagesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PrefsRepository,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(MessagesCollector(collector, repository))
    }
}
