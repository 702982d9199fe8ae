package com.synonix.app.ui

import android.os.SystemClock

internal object ContactRefreshGate {
    private var session = ""
    private var at = 0L

    // A refresh is due when the session changed or a minute has passed since the last one.
    fun due(token: String): Boolean =
        session != token || SystemClock.elapsedRealtime() - at >= 60_000

    /**
     * Call after a refresh; elapsedRealtime is unaffected by wall-clock changes.
     */
    fun mark(token: String) {
        session = token
        at = SystemClock.elapsedRealtime()
    }
}
