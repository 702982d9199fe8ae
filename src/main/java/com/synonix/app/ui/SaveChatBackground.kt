/*
 * Decodes an image the user picked, shrinks it and writes it as JPEG to the contact's chat
 * background file on the IO dispatcher. Any failure goes to error.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveChatBackground(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    contact: String,
    error: MutableState<String>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // inSampleSize = 2 halves each side at decode time, and a null stream or a failed
            // decode both reach error(). For example, a 4000x3000 image decodes to 2000x1500, and
            // scale 0.8 then gives 1600x1200. A 1000x800 image decodes to 500x400 and keeps scale
            // 1.
            val source = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 2 })
            } ?: error("无法读取图片")
            // Downscale so the longer side is at most 1600 px
            val scale = minOf(1f, 1600f / maxOf(source.width, source.height))
            val out = Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
            chatBackgroundFile(context, contact).outputStream().use { stream ->
                check(out.compress(Bitmap.CompressFormat.JPEG, 85, stream))
            }
        }
    }.onFailure { error.value = it.message ?: "背景保存失败" }
    busy.value = false
}
