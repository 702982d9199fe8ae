/*
 * Hosts the single activity. On creation it installs crash logging, clears the launch intent's
 * extras, hands the application context to the live API and starts call alerts. It then composes
 * the app inside the theme, feeding the theme the saved theme mode.
 */
package com.synonix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import com.synonix.app.ui.CrashLogBridge
import com.synonix.app.ui.SynoNixApp

class MainActivity : ComponentActivity() {
    /**
     * lazy defers building the repository until first use, by which time the activity can serve as
     * its context.
     */
    private val repository: PrefsRepository by lazy { PrefsRepository(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLogBridge.install(this)
        // Drops every extra from the launching intent, so later reads of its extras find none.
        intent.replaceExtras(null as Bundle?)
        LiveApi.setAppContext(applicationContext)
        // Incoming-call alerts poll for as long as the process lives; each round follows the saved
        // session and the notification settings.
        VoiceCallAlerts.start(this)
        enableEdgeToEdge()

        setContent {
            // "system" is used until the repository's flow first emits. Collection pauses while
            // the activity is below STARTED.
            val themeMode by repository.themeMode.collectAsStateWithLifecycle(initialValue = "system")

            val darkTheme = when (themeMode) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }

            // 注入 M3E 主题系统
            M3EAppTheme(mode = themeMode) {

                // The activity's single repository instance is handed to the whole UI.
                SynoNixApp(repository)
            }
        }
    }
}
