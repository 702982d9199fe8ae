/*
 * Hosts the mesh chat screen: it creates one AlritixMeshEngine per activity instance, hands it to
 * the Compose MeshApp with back navigation as the close action, and stops it when the activity is
 * destroyed.
 */
package com.synonix.app.mesh

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class AlritixMeshActivity : ComponentActivity() {
    private lateinit var engine: AlritixMeshEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(254, 247, 255)
        window.navigationBarColor = Color.rgb(254, 247, 255)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // The engine gets the application context, so it keeps no reference to this activity.
        engine = AlritixMeshEngine(applicationContext)
        setContent {
            MeshApp(engine = engine, onClose = onBackPressedDispatcher::onBackPressed)
        }
    }

    override fun onDestroy() {
        if (::engine.isInitialized) engine.stop()
        super.onDestroy()
    }
}
