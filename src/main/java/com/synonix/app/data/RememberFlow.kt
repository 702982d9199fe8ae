/*
 * Presents a Preferences flow as a Boolean flow of the remember flag, creating one
 * RememberCollector per collection.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RememberFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(RememberCollector(collector))
    }
}
