/*
 * Keeps per-account tag lists in a Compose snapshot map that accept overwrites from profile JSON.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/** 按账号记住的个人标签。 */
internal object PersonalTagMemory {
  val tags: SnapshotStateMap<String, List<String>> = mutableStateMapOf<String, List<String>>()

  /** 用资料中的非空标签覆盖该账号的标签。 */
  fun accept(account: String, profile: JSONObject) {
    val array = profile.optJSONArray("tags")
    // A missing tags array stores an empty list, clearing earlier tags.
    tags[account] = buildList { for (i in 0 until (array?.length() ?: 0)) add(array!!.optString(i)) }.filter { it.isNotBlank() }
  }
}
