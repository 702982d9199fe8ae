/*
 * Stand-in for Compose on Android's LocalContext and LocalView (the activity's decor view), both
 * provided by androidx.activity.compose.setContent.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
