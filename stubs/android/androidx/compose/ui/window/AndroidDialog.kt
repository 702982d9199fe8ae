/* Stand-in for Compose on Android's dialog window pieces: DialogWindowProvider, SecureFlagPolicy and DialogProperties. */
package androidx.compose.ui.window

import android.view.Window

/** Stand-in for the Android-only DialogWindowProvider: a view parent that knows its dialog's window. */
interface DialogWindowProvider {
    val window: Window
}

/** Stand-in for the Android-only SecureFlagPolicy of a dialog's window. */
enum class SecureFlagPolicy { Inherit, SecureOn, SecureOff }

/**
 * Stand-in for the Android DialogProperties constructor: takes its Android-only parameters
 * (securePolicy, decorFitsSystemWindows, which a desktop scene has no window flags for) and builds
 * the multiplatform DialogProperties from the rest.
 */
fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean = true,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)
