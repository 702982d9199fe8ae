package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileFlow(
    private val flow: Flow<Preferences>,
    private val repository: PrefsRepository
) : Flow<String> {
    /**
     * Each collection wraps the caller's collector in a fresh ProfileCollector over the
     * upstream preferences.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ProfileCollector(collector, repository))
    }
}
