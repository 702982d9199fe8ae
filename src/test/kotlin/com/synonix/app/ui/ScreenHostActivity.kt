package com.synonix.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.synonix.app.ComposeDriver
import org.robolectric.Robolectric

/** Hosts one screen with the arguments its caller passes, where the app's shell is not in the build. */
class ScreenHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { screen() } }
    }

    companion object {
        var screen: @Composable () -> Unit = {}
        lateinit var current: ScreenHostActivity

        fun host(content: @Composable () -> Unit): ComposeDriver {
            screen = content
            current = Robolectric.buildActivity(ScreenHostActivity::class.java).setup().get()
            return ComposeDriver(current)
        }
    }
}
