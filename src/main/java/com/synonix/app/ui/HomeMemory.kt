package com.synonix.app.ui

import android.graphics.Bitmap
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton maps that outlive any single screen for the whole process.
 */
internal object HomeMemory {
    val avatars = mutableMapOf<String, Bitmap>()
    val avatarFetchedAt = mutableMapOf<String, Long>()
    val rows = mutableMapOf<String, List<JSONObject>>()
    val cursors = mutableMapOf<String, Long>()
}

/**
 * Clears the preview and unread count of cached private rows that include peer. Each matching row
 * is replaced by a copy made through a toString round-trip, so JSONObjects already held in UI
 * state are not mutated. Other rows keep their identity. Only the cache changes; a displayed list
 * updates when it re-reads the cache or receives a response.
 */
fun resetHomePrivateHistory(owner: String, peer: String) {
  val old = HomeMemory.rows[owner] ?: emptyList()
  HomeMemory.rows[owner] = old.map { row ->
    var updated = row
    val participants = row.optJSONArray("participants")
    if (row.optString("type") == "private") {
      for (index in 0 until (participants?.length() ?: 0)) {
        if (participants!!.optString(index) == peer) {
          // Stops at the first matching participant, since one match is enough to reset the row.
          updated = JSONObject(row.toString()).put("lastMessage", JSONObject.NULL).put("unreadCount", 0)
          break
        }
      }
    }
    updated
  }
}

/**
 * Clears previews and unread counts of all of the owner's cached rows, whatever their type. Every
 * row is copied the same way, and the copy can throw the declared JSONException.
 */
@Throws(JSONException::class)
fun resetAllHomeHistory(owner: String) {
  HomeMemory.rows[owner] = (HomeMemory.rows[owner] ?: emptyList()).map {
    JSONObject(it.toString()).put("lastMessage", JSONObject.NULL).put("unreadCount", 0)
  }
}
