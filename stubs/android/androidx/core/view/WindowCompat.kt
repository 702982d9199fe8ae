/* Stand-in for androidx.core.view's WindowCompat and WindowInsetsControllerCompat (light system bar icons) over the platform WindowInsetsController. */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

object WindowCompat {
    /**
     * The view is ignored and only the window's platform insets controller is used; androidx also
     * covers API levels without one.
     */
    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}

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
