package com.synonix.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun awaitFileDelivered(
    a: Ref.ObjectRef<NearbyTransfer>,
    b: Ref.ObjectRef<NearbyTransfer>
) {
    // Loops until b holds a file and a marks one delivered.
    while (
        b.element.state.value.messages.none { it.file != null } ||
        a.element.state.value.messages.none { it.file != null && it.acked }
    ) delay(20)
}
