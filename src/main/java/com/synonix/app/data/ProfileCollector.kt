/*
 * Emits the current account's decoded private profile for each Preferences snapshot.
 */
package com.synonix.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ProfileCollector(
    private val collector: FlowCollector<String>,
    private val repository: PrefsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The private profile is stored per account in encoded form.
        val account = value[PrefsKeys.ACCOUNT].orEmpty()
        // The key comes from the account read above, so an account switch changes which entry is
        // decoded.
        val encoded = value[repository.privateProfileKey(account)].orEmpty()
        collector.emit(TokenVault.decode(encoded))
    }
}
