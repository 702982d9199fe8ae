/*
 * One shared observable map, so composables reading an entry recompose when it changes.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal object VerificationChoices { val acknowledged: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>() }
