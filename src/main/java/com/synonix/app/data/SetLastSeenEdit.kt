/*
 * Overwrites the last-seen preference with the given time value.
 */
package com.synonix.app.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setLastSeenEdit(prefs: MutablePreferences, time: Long) {
    prefs[PrefsKeys.LAST_SEEN] = time
}
