/*
 * Serves as a Compose disposable-effect result that unregisters the given activity lifecycle
 * callback from the application when disposed.
 */
package com.synonix.app.ui

import android.app.Application
import androidx.compose.runtime.DisposableEffectResult

class UnregisterCallbackOnDispose(
    private val app: Application,
    private val callback: Application.ActivityLifecycleCallbacks,
) : DisposableEffectResult {
    override fun dispose() {
        app.unregisterActivityLifecycleCallbacks(callback)
    }

}
