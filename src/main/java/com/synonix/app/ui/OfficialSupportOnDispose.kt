/*
 * Disposal handle for a Compose DisposableEffect: disposing it detaches the given observer from
 * the owner's lifecycle, so the observer stops receiving events.
 */
package com.synonix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OfficialSupportOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
