/*
 * Holds one shared observable string-to-string map that Compose readers recompose on.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal object MessageCaptionCache {
    val names: SnapshotStateMap<String, String> = mutableStateMapOf()
}
