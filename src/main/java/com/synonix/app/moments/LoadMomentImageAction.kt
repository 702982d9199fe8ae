/*
 * Loads a moment's image on demand and caches it under the moment id in an observable map. Nothing
 * happens when the moment has no image or one is already cached.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMomentImageAction(
    private val moment: MomentItem,
    private val tokenState: MutableState<String>,
    private val images: SnapshotStateMap<String, ImageBitmap>,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        if (!moment.hasImage || images[moment.id] != null) return
        // A null result leaves the map unchanged, so calling again retries. The current token is
        // read inside the coroutine.
        scope.launch { loadMomentImage(tokenState.value, moment.id)?.let { images[moment.id] = it } }
    }
}
