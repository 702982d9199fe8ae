/*
 * Opens the viewer for a moment by storing it as the download target and showing its cached image,
 * if one exists.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

internal class OpenMomentViewerAction(
    private val moment: MomentItem,
    private val images: SnapshotStateMap<String, ImageBitmap>,
    private val downloadMoment: MutableState<MomentItem?>,
    private val viewerImage: MutableState<ImageBitmap?>
) : () -> Unit {
    override fun invoke() {
        downloadMoment.value = moment
        // When no image is cached for this id, viewerImage keeps whatever value it had before.
        images[moment.id]?.let { viewerImage.value = it }
    }
}
