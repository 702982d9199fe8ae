/*
 * Drops the stored messages entry from a preferences edit in progress.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun clearMessagesEdit(prefs: MutablePreferences) {
    prefs.remove(PrefsKeys.MESSAGES)
}
