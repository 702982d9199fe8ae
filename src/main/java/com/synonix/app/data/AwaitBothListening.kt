/*
 * Polls every 20 ms until both transfers report nonzero listening ports.
 */
package com.synonix.app.data

import kotlinx.coroutines.delay

private suspend fun awaitBothListening(
    a: NearbyTransfer,
    b: NearbyTransfer
) {
    while (a.listeningPort == 0 || b.listeningPort == 0) delay(20)
}
