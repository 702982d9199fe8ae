/*
 * Reports this device's presence to the "presence" endpoint in a repeating background loop, adding
 * online, network and battery details gated by stored sharing preferences. The single loop lives
 * in the shared job field, and both start and stop are synchronized so concurrent calls cannot
 * launch two loops. After stop clears the field, a later start launches a fresh loop.
 */
package com.synonix.app

import android.content.Context
import com.synonix.app.ui.accountIsReadOnly
import com.synonix.app.ui.liveApiRequest
import com.synonix.app.ui.readBattery
import com.synonix.app.ui.readNetworkLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

object PeerStatusReporter {
    private var job: Job? = null

    // Sends a presence update every 10 seconds; failures are ignored until the next round.
    @Synchronized
    fun start(context: Context) {
        // A cancelled or finished job is not active, so start can relaunch after stop or after the
        // loop ends.
        if (job?.isActive == true) return
        // The application context is kept so the long-running loop does not hold the caller's
        // context.
        val appContext = context.applicationContext
        job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (isActive) {
                runCatching {
                    val token = VoiceCalls.token(appContext)
                    // With a blank token or a read-only account no request is sent, but the loop
                    // still waits and retries.
                    if (token.isNotBlank() && !accountIsReadOnly(token)) {
                        val prefs = appContext.getSharedPreferences("synonix_category_settings", Context.MODE_PRIVATE)
                        val shareOnline = prefs.getBoolean("show_online", true)
                        val battery = readBattery(appContext)
                        val network = readNetworkLabel(appContext)
                        // Both share flags require shareOnline. A battery reading of 120 or -1
                        // gives shareBattery false, yet the raw network and batteryPercent values
                        // are still put in the payload.
                        liveApiRequest(
                            "presence",
                            token,
                            JSONObject()
                                .put("active", true)
                                .put(
                                    "deviceStatus",
                                    JSONObject()
                                        .put("shareOnline", shareOnline)
                                        .put(
                                            "shareNetwork",
                                            shareOnline &&
                                                prefs.getBoolean("share_peer_network", true) &&
                                                network.isNotBlank()
                                        )
                                        .put("network", network)
                                        .put(
                                            "shareBattery",
                                            shareOnline &&
                                                prefs.getBoolean("share_peer_battery", false) &&
                                                battery in 0..100
                                        )
                                        .put("batteryPercent", battery)
                                )
                        )
                    }
                }
                // The delay is outside runCatching, so a cancellation during the wait ends the
                // loop instead of being caught.
                delay(10_000)
            }
        }
    }

    @Synchronized
    fun stop() {
        // Cancellation is cooperative, so the loop stops at its next suspension point or isActive
        // check.
        job?.cancel()
        job = null
    }
}
