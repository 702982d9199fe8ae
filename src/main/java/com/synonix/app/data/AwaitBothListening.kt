package com.synonix.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun awaitBothListening(
    a: Ref.ObjectRef<NearbyTransfer>,
    b: Ref.ObjectRef<NearbyTransfer>
) {
    // Polls every 20 ms until both ports are nonzero; no timeout.
    while (a.element.listeningPort == 0 || b.element.listeningPort == 0) delay(20)
}
