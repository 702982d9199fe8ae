package com.synonix.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store, shared by every PrefsRepository. */
val Context.synonixDataStore: DataStore<Preferences> by preferencesDataStore(name = "synonix")
