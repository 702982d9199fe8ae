/*
 * Loads an account's avatar on demand and caches the bitmap under that account in an observable
 * map. Nothing happens when avatarVersion is blank or a bitmap is already cached.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMomentAvatarAction(
    private val moment: MomentItem,
    private val tokenState: MutableState<String>,
    private val avatars: SnapshotStateMap<String, ImageBitmap>,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        if (moment.avatarVersion.isBlank() || avatars[moment.account] != null) return
        // A null result leaves the map unchanged, so a later call tries again. The token is read
        // when the coroutine runs.
        scope.launch { loadMomentAvatar(tokenState.value, moment.account)?.let { avatars[moment.account] = it } }
    }
}
