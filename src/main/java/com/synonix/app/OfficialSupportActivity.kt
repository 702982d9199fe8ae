/*
 * Hosts the official support page edge to edge under the system theme with dark mode passed as
 * true, and closes the activity when the page goes back.
 */
package com.synonix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.synonix.app.ui.OfficialSupportPage

class OfficialSupportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            M3EAppTheme("system") {
                OfficialSupportPage(isDarkMode = true, onBack = { finish() })
            }
        }
    }
}
