package com.synonix.app.ui

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * Singleton maps that outlive any single screen for the whole process.
 */
private object HomeMemory {
    val avatars = mutableMapOf<String, Bitmap>()
    val avatarFetchedAt = mutableMapOf<String, Long>()
    val rows = mutableMapOf<String, List<JSONObject>>()
    val cursors = mutableMapOf<String, Long>()
}
