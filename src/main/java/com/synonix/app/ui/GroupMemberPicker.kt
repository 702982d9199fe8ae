package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps running true while saving; any error is turned into a failure message rather than thrown.
 */
internal suspend fun saveChatBackground(running: MutableState<Boolean>, context: Context, uri: Uri, chat: GroupRow, failure: MutableState<String>) {
    running.value = true
    try {
        withContext(Dispatchers.IO) {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                BitmapFactory.decodeStream(stream, null, options)
            } ?: error("无法读取图片")
            // Downscale so the longer side is at most 1600px.
            val scale = min(1f, 1600f / max(bitmap.width, bitmap.height))
            // Example: 4000x2000 decodes at half size to 2000x1000, scale 0.8 gives 1600x800; the floor of 1 keeps very thin
            // images from getting a zero side.
            val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            // Fails the save if JPEG encoding reports failure.
            FileOutputStream(chatBackgroundFile(context, chat.id)).use { check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
        }
    } catch (t: Throwable) { if (t is CancellationException) throw t; failure.value = t.message ?: "背景保存失败" }
    running.value = false
}
