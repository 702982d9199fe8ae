/*
 * Shares one process-wide map of JSON objects by key; Compose readers recompose when entries
 * change.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

object EmailDeadlineMemory {
    val states: SnapshotStateMap<String, JSONObject> = mutableStateMapOf()
}
