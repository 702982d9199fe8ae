/*
 * Stores nickname and bio encoded, and the trim runs on the encoded text, not the raw input.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveProfileEdit(prefs: MutablePreferences, nickname: String, bio: String) {
    prefs[PrefsKeys.NICKNAME] = TokenVault.encode(nickname).trim()
    prefs[PrefsKeys.BIO] = TokenVault.encode(bio).trim()
}
