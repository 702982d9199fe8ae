/*
 * Hosts the nearby communication screen: onCreate builds an IntercomEngine, collects theme mode
 * and account from PrefsRepository, and shows the screen only after the account flow has emitted.
 * The screen hands back a NearbyTransfer through a callback, and the activity keeps it so that
 * both it and the engine are closed when the activity finishes.
 */
package com.synonix.app.nearby

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.M3EAppTheme
import com.synonix.app.data.IntercomEngine
import com.synonix.app.data.NearbyTransfer
import com.synonix.app.data.PrefsRepository

class IntercomActivity : ComponentActivity() {
    private lateinit var engine: IntercomEngine
    /**
     * Stays null until the screen reports its transfers; a null value skips closing them.
     */
    private var transfers: NearbyTransfer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        engine = IntercomEngine(applicationContext)
        val repository = PrefsRepository(applicationContext)
        setContent {
            val themeMode = repository.themeMode.collectAsStateWithLifecycle(initialValue = "system").value
            // The placeholder stands until the first emission, so the screen is never built with
            // an unknown account.
            val account = repository.account.collectAsStateWithLifecycle(initialValue = "__loading__").value
            when (themeMode) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            M3EAppTheme(mode = themeMode) {
                if (account != "__loading__") {
                    // A blank stored account reaches the screen as "__guest".
                    NearbyCommunicationScreen(
                        engine = engine,
                        account = account.ifBlank { "__guest" },
                        onTransfersCreated = { transfers = it },
                        onBack = { finish() },
                    )
                }
            }
        }
    }

    /**
     * Both are released on a stop only when the activity is finishing: a stop on the way to the
     * background keeps the channel, which nothing would start again on return. onDestroy calls
     * close again on the same objects.
     */
    override fun onStop() {
        if (isFinishing) {
            transfers?.close()
            engine.close()
        }
        super.onStop()
    }

    override fun onDestroy() {
        transfers?.close()
        engine.close()
        super.onDestroy()
    }
}
