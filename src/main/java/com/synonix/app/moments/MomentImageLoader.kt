/*
 * Fetches a moment's picture and caches it in a shared observable map keyed by moment id, so
 * readers of the map redraw when it arrives.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MomentImageLoader(
    private val moment: MomentItem,
    private val images: SnapshotStateMap<String, ImageBitmap>,
    private val scope: CoroutineScope,
    private val tokenState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Skips moments without an image and ids already cached.
        if (moment.hasImage && images[moment.id] == null) {
            scope.launch {
                // The token is read when the coroutine runs, not when invoke is called.
                val token = tokenState.value
                val bitmap = loadMomentImage(token, moment.id)
                // A null result leaves the map unchanged, so a later call tries again.
                bitmap?.let { images[moment.id] = it }
            }
        }
    }
}
