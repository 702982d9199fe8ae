/*
 * Stand-in for the Android preferencesDataStore delegate: one DataStore per file, kept in
 * files/datastore/NAME.preferences_pb, over the JVM PreferenceDataStoreFactory.
 */
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { context, _ ->
        val file = File(context.applicationContext.filesDir, "datastore/$name.preferences_pb")
        stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { file }) }
    }
