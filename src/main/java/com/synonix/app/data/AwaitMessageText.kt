/*
 * Polls every 20 ms until b has a message with exactly this text.
 */
package com.synonix.app.data

import kotlinx.coroutines.delay

private suspend fun awaitMessageText(b: NearbyTransfer, text: String) {
    while (b.state.value.messages.none { it.text == text }) delay(20)
}
