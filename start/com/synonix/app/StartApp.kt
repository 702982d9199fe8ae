/*
 * The start: runs SynoNix under Robolectric from its launcher, PresentationActivity, against the
 * chat server stand-in on this machine, follows each activity it opens and saves a PNG of every
 * screen under target/start/. Run with the README's start command.
 */
package com.synonix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import com.synonix.server.ChatServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        // ChatServer's own use() comes first; the block after it is Kotlin's use, which closes the
        // server when the walk ends, even if it throws.
        ChatServer().use().use { server ->
            println("Chat server stand-in at ${server.url}")
            // The active network is given the internet capability, so code that reads the
            // capabilities sees the device online.
            val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
            var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), PresentationActivity::class.java)
            var step = 1
            // Follows at most five activities and stops once one opens nothing or finishes.
            while (intent != null && step <= 5) {
                // An activity that cannot be loaded by name ends the walk with a message instead
                // of failing the test.
                val type = runCatching { Class.forName(intent.component!!.className) }.getOrNull()
                if (type == null) {
                    println("It opens ${intent.component!!.className}, which is not in the build yet.")
                    break
                }
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(type as Class<Activity>, intent).setup().get()
                println("Showing ${type.simpleName}")
                intent = follow(activity, step++)
            }
        }
    }

    /** Shows the activity until it opens another or settles; returns what it opened. */
    private fun follow(activity: Activity, step: Int): Intent? {
        // A driver exists only for a ComponentActivity with a compose host; other activities are
        // polled without screenshots.
        val ui = (activity as? ComponentActivity)?.takeIf { it.composeHost != null }?.let { ComposeDriver(it) }
        // Up to eight rounds: idle, screenshot, check for an opened activity, stop if finishing,
        // then advance 500 ms of the compose clock, or idle the main looper when there is no
        // driver.
        for (shot in 1..8) {
            ui?.waitForIdle()
            ui?.screenshot(File("target/start/$step-${activity.javaClass.simpleName}-$shot.png"))
            // nextStartedActivity takes the intent off the queue, so each opened activity is
            // followed once.
            shadowOf(activity).nextStartedActivity?.let { return it }
            if (activity.isFinishing) return null
            ui?.clock?.advanceTimeBy(500) ?: org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        return null
    }
}
