/*
 * Polls every 20 ms until b holds a file message and a's file message is acked.
 */
package com.synonix.app.data

import kotlinx.coroutines.delay

private suspend fun awaitFileDelivered(
    a: NearbyTransfer,
    b: NearbyTransfer
) {
    while (
        b.state.value.messages.none { it.file != null } ||
        a.state.value.messages.none { it.file != null && it.acked }
    ) delay(20)
}
