/*
 * Derives a Long flow from Preferences: every collect subscribes upstream through a fresh
 * LastSeenCollector, giving one emission per upstream snapshot.
 */
package com.synonix.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastSeenFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastSeenCollector(collector))
    }
}
