/*
 * Process-wide caches: a Compose-observable map of JSON lists, plus a plain string-to-string map
 * of transfers.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject

internal object CloudMemory {
  val lists = mutableStateMapOf<String, JSONObject>()
  val syncedTransfers = mutableMapOf<String, String>()
}
