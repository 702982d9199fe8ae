package com.synonix.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.synonix.app.ComposeDriver
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Hosts one screen with the arguments its caller passes, for tests of a screen on its own, without the app's shell around it. */
class ScreenHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { screen() } }
    }

    companion object {
        var screen: @Composable () -> Unit = {}
        lateinit var current: ScreenHostActivity
        private val hosted = mutableListOf<ActivityController<ScreenHostActivity>>()

        fun host(content: @Composable () -> Unit): ComposeDriver {
            // Screens an earlier test left open are closed first, so their effects don't answer this test's session.
            hosted.removeAll { old -> (old.get().application !== RuntimeEnvironment.getApplication()).also { if (it) runCatching { old.pause().stop().destroy() } } }
            screen = content
            current = Robolectric.buildActivity(ScreenHostActivity::class.java).setup().also { hosted += it }.get()
            return ComposeDriver(current)
        }
    }
}
