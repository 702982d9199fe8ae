package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/** Stand-in for androidx.core.view.WindowCompat over the platform WindowInsetsController. */
object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}

/** Stand-in for androidx.core.view.WindowInsetsControllerCompat: light system bar icons. */
class WindowInsetsControllerCompat(private val window: Window) {
    private fun flag(mask: Int) = window.insetsController?.let { it.systemBarsAppearance and mask != 0 } ?: false
    private fun set(mask: Int, on: Boolean) = window.insetsController?.setSystemBarsAppearance(if (on) mask else 0, mask)

    var isAppearanceLightStatusBars: Boolean
        get() = flag(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) { set(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value) }

    var isAppearanceLightNavigationBars: Boolean
        get() = flag(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) { set(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value) }
}
