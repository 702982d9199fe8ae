/*
 * Sets the shared unlocked flag to false when the given host activity stops, and ignores every
 * other lifecycle event. It has an effect only after it is registered with the Application's
 * lifecycle callbacks.
 */
package com.synonix.app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.runtime.MutableState

internal class SecureScreenLifecycleCallback(
    private val hostActivity: Activity,
    private val unlocked: MutableState<Boolean>
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    /**
     * Only the host's own stop resets the flag, so other activities stopping leave it untouched.
     */
    override fun onActivityStopped(activity: Activity) { if (activity == hostActivity) unlocked.value = false }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
