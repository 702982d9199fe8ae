/*
 * Exposes a Preferences flow as a flow of account strings by routing every collection through a
 * new AccountCollector.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AccountCollector(collector))
    }
}
