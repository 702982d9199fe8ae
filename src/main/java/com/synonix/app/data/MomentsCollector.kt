/*
 * Turns each Preferences snapshot into moments by giving the stored moments entry, null when it is
 * absent, to the repository's parser.
 */
package com.synonix.app.data

import com.synonix.app.model.Moment
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MomentsCollector(
    private val collector: FlowCollector<List<Moment>>,
    private val repository: PrefsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.parseMoments(value[PrefsKeys.MOMENTS]))
    }
}
