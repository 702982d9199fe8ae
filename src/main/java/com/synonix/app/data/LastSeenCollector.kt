/*
 * Maps each Preferences snapshot to its last-seen value, emitting 0 when the key is missing.
 */
package com.synonix.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastSeenCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PrefsKeys.LAST_SEEN] ?: 0L)
    }
}
