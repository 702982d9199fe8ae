/*
 * Shows a moment author's avatar in the image viewer and first clears any moment held for
 * download.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

class OpenAvatarViewer(
    private val avatars: SnapshotStateMap<String, ImageBitmap>,
    private val moment: MomentItem,
    private val downloadMomentState: MutableState<MomentItem?>,
    private val viewerImageState: MutableState<ImageBitmap?>
) : () -> Unit {
    override fun invoke() {
        downloadMomentState.value = null
        // Avatars are keyed by account, so if none is cached, the viewer image keeps its previous
        // value.
        avatars[moment.account]?.let { viewerImageState.value = it }
    }
}
