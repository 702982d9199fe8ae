package com.synonix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Drops any stored password and encodes a plain stored token; null or empty tokens stay untouched.
 */
suspend fun migrateCredentialsEdit(prefs: MutablePreferences) {
    prefs.remove(PrefsKeys.PASSWORD)
    PrefsKeys.TOKEN.let { key ->
        val t = prefs[key]
        // Tokens already prefixed with "enc1:" are stored encoded
        if (!t.isNullOrEmpty() && !t.startsWith("enc1:"))
            prefs[key] = TokenVault.encode(t)
    }
}
