/*
 * Turns each preferences snapshot into a profile bio string, reading the account's private profile
 * JSON first and the shared bio entry otherwise.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class ProfileBioCollector<T>(
    private val collector: FlowCollector<String>,
    private val repository: PrefsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // With no account stored, the key is built from an empty account name.
        val json = preferences[PrefsKeys.ACCOUNT].let { a -> preferences[repository.privateProfileKey(a ?: "")] }
        val raw = TokenVault.decode(json ?: "")
        // Prefer the per-account profile JSON, fall back to the shared bio entry
        val bio = runCatching { JSONObject(raw).getString("bio") }
            .getOrElse { TokenVault.decode(preferences[PrefsKeys.BIO] ?: "") }
        // One bio is emitted per snapshot.
        collector.emit(bio)
    }
}
