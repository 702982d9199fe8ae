package com.synonix.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun awaitMessageText(b: Ref.ObjectRef<NearbyTransfer>, text: String) {
    // Exact text match; an earlier identical message satisfies it at once.
    while (b.element.state.value.messages.none { it.text == text }) delay(20)
}
