/*
 * Presents moments as a cold Flow: collecting it collects the Preferences upstream, with a new
 * MomentsCollector converting every snapshot before it reaches the caller.
 */
package com.synonix.app.data

import com.synonix.app.model.Moment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MomentsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PrefsRepository,
) : Flow<List<Moment>> {
    override suspend fun collect(collector: FlowCollector<List<Moment>>) {
        upstream.collect(MomentsCollector(collector, repository))
    }
}
