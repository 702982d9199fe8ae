/*
 * Reads the stored theme mode through a PrefsRepository built by reflection, and returns "system"
 * whenever the lookup fails or stalls.
 */
package com.synonix.app

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

object ThemePreference {
    suspend fun read(context: Context): String = runCatching {
        // If the flow gives no value within 1,000 ms, the block yields null and the elvis turns it
        // into "system". runCatching catches reflection failures such as a missing class or
        // method.
        withTimeoutOrNull(1_000) {
            val repositoryClass = Class.forName("com.synonix.app.data.PrefsRepository")
            val repository = repositoryClass.getConstructor(android.content.Context::class.java).newInstance(context.applicationContext)
            val value = repositoryClass.getMethod("getThemeMode").invoke(repository)
            @Suppress("UNCHECKED_CAST")
            (value as Flow<String>).first()
        } ?: "system"
    }.getOrDefault("system")
}
