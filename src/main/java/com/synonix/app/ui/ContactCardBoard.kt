package com.synonix.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Decodes the base64 "board" image of a contact card response.
suspend fun boardBitmap(response: JSONObject): Bitmap = withContext(Dispatchers.Default) {
  // getString throws JSONException when "board" is missing; decoding runs on Dispatchers.Default,
  // off the caller's thread.
  val bytes = Base64.decode(response.getString("board"), Base64.DEFAULT)
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
