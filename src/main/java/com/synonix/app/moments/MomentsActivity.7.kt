package com.synonix.app.moments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.synonix.app.ui.liveApiRequest
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

private const val MomentImageMaxBytes = 512 * 1024

// Fetches a moment's image as base64 from the API; null on any failure.
suspend fun loadMomentImage(token: String, id: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            val response = liveApiRequest("moments/image?id=" + URLEncoder.encode(id, "UTF-8"), token)
            val bytes = Base64.decode(response.getString("image"), Base64.DEFAULT)
            // A payload that does not decode makes this call throw, which also ends in null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
        }.getOrNull()
    }

// Fetches an author's avatar as base64 from the API; null on any failure.
suspend fun loadMomentAvatar(token: String, account: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            val response = liveApiRequest("moments/avatar?account=" + URLEncoder.encode(account, "UTF-8"), token)
            val bytes = Base64.decode(response.getString("avatar"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
        }.getOrNull()
    }

// Scales the picked photo down to at most 1440px per side and lowers the JPEG quality
// until it fits the size limit; null if it cannot be read or never fits.
suspend fun compressMomentImage(context: Context, uri: Uri): PreparedMomentImage? =
    withContext(Dispatchers.IO) {
        runCatching {
            // The elvis covers both an unopenable URI and an undecodable stream.
            val original = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return@runCatching null
            var bitmap = original
            val maxSide = 1440f
            // Never enlarges: 4000x3000 gives scale 1440/4000 = 0.36, so the result is 1440x1080,
            // while an 800x600 photo keeps scale 1 and its size.
            val scale = minOf(1f, maxSide / maxOf(bitmap.width, bitmap.height))
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    true
                )
            }
            var quality = 88
            var bytes: ByteArray
            // Tries quality 88, 80, 72 and so on down to 40, seven encodes at most, and stops at
            // the first that fits the limit.
            do {
                // A fresh stream each pass, so the bytes hold only the current attempt.
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                bytes = output.toByteArray()
                quality -= 8
            } while (bytes.size > MomentImageMaxBytes && quality >= 40)
            // Still too large even at quality 40.
            if (bytes.size > MomentImageMaxBytes) null
            else PreparedMomentImage(bytes, bitmap.width, bitmap.height)
        }.getOrNull()
    }

// Reads a string preference through a Flow getter of PrefsRepository looked up by name;
// empty string on any failure.
@Suppress("UNCHECKED_CAST")
private suspend fun readPreference(context: Context, method: String): String =
    runCatching {
        val repositoryClass = Class.forName("com.synonix.app.data.PrefsRepository")
        val repository = repositoryClass.getConstructor(Context::class.java)
            .newInstance(context.applicationContext)
        // The method must be public, take no arguments and return a Flow; only its first value is
        // read.
        val flow = repositoryClass.getMethod(method).invoke(repository)
        (flow as Flow<String>).first()
    }.getOrDefault("")
