/*
 * Records the account and remember flag and clears any stored password in one preferences edit.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun saveCredentialsEdit(prefs: MutablePreferences, account: String, remember: Boolean) {
    prefs[PrefsKeys.ACCOUNT] = account
    prefs[PrefsKeys.REMEMBER] = remember
    prefs.remove(PrefsKeys.PASSWORD)
}
