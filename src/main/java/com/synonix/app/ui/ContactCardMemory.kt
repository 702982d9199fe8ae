/*
 * Process-wide plain maps caching contact card JSON and decoded bitmaps by string key.
 */
package com.synonix.app.ui

import android.graphics.Bitmap
import org.json.JSONObject

internal object ContactCardMemory {
  val info = mutableMapOf<String, JSONObject>()
  val boards = mutableMapOf<String, Bitmap>()
}
