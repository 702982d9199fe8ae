/*
 * Builds a JSON description of the device around an installation id that persists across calls,
 * and sends it to the server along with an auth token.
 */
package com.synonix.app.data

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object DeviceIdentity {
    /**
     * Synchronized so that concurrent first calls cannot each create and store a different id.
     */
    @Synchronized fun info(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("synonix_device_identity", Context.MODE_PRIVATE)
        val id = prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            // commit writes synchronously, and check throws if the write fails rather than
            // returning an id that was never saved.
            check(prefs.edit().putString("installation_id", it).commit())
        }
        // serial is the id with its dashes removed and uppercased, so a 36-character UUID becomes
        // 32 uppercase hex characters.
        return JSONObject().put("id", id).put("model", Build.MANUFACTURER + " " + Build.MODEL).put("os", "Android " + Build.VERSION.RELEASE).put("serial", id.replace("-", "").uppercase(Locale.ROOT)) }
    /**
     * Does nothing while LiveApi.appContext is null.
     */
    suspend fun register(token: String) { LiveApi.appContext?.let { LiveApi.request("auth/device", token, info(it)) } }
}
