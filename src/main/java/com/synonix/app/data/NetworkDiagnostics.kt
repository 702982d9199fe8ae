/*
 * Calls LiveApi.request for "capabilities" four times, 700 ms apart, and times each call. Each
 * result is printed as a JSON entry, then a summary of all entries and whether every one passed is
 * printed.
 */
package com.synonix.app.data

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object NetworkDiagnostics {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        val checks = JSONArray()
        repeat(4) {
            val started = SystemClock.elapsedRealtime()
            val item = try {
                val response = LiveApi.request("capabilities", "")
                JSONObject()
                    .put("ok", response.optBoolean("ok"))
                    .put("version", response.optString("version"))
            } catch (exc: Exception) {
                // A thrown exception becomes a failed entry holding the exception's class name,
                // plus its status when it is a LiveFailure.
                JSONObject()
                    .put("ok", false)
                    .put("errorClass", exc.javaClass.simpleName)
                    .also { if (exc is LiveFailure) it.put("status", exc.status) }
            }
            item.put("milliseconds", SystemClock.elapsedRealtime() - started)
            checks.put(item)
            println(item)
            delay(700)
        }
        // allPassed turns false at the first entry whose ok is not true. For example, results ok,
        // ok, false, ok stop the scan at index 2.
        var allOk = true
        for (index in 0 until checks.length()) {
            if (!checks.getJSONObject(index).optBoolean("ok")) {
                allOk = false
                break
            }
        }
        println(JSONObject()
            .put("checks", checks)
            .put("allPassed", allOk)
            .put("authUsed", false)
            .put("physicalNetworkSwitchTested", false))
    }
}
