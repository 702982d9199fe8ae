package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

/** Stand-in for the Android-only CompositionLocal; provided by androidx.activity.compose.setContent. */
val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

/** Stand-in for the Android-only LocalView: the activity's decor view, provided by setContent. */
val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
