/*
 * Shows a circular avatar for an account, loading the image in the background and showing the
 * name's first letter until an image is available. The image is fetched through LiveApi as base64
 * on the IO dispatcher, then downsampled before decoding. The load restarts whenever account,
 * token or version changes.
 */
package com.synonix.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.synonix.app.data.LiveApi
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProfileAvatar(
    name: String,
    account: String,
    token: String,
    version: String,
    size: Dp = 48.dp
) {
    val avatar by produceState<Bitmap?>(null, account, token, version) {
        // Clearing first means that when a key changes, the previous account's image is not shown
        // while the new one loads.
        value = null
        // With any blank input no request is made and the initial letter stays visible.
        if (account.isBlank() || token.isBlank() || version.isBlank()) return@produceState
        value = withContext(Dispatchers.IO) {
            // Any failure, such as a network error, a missing "avatar" field or bad base64,
            // becomes null, so the initial letter is shown.
            runCatching {
                val request = URLEncoder.encode(account, "UTF-8")
                val item = LiveApi.request("profile/avatar?account=$request", token)
                val data = Base64.decode(item.getString("avatar"), Base64.DEFAULT)
                // This pass reads only the width and height, so no pixel memory is allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                // Halve the sample size until the longer side fits within 512 px
                var sample = 1
                // For example, 2000x1500 gives 2000, then 1000, then 500, so the sample is 4 and
                // the image decodes at about 500x375.
                while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
                // This returns null if the bytes are not a decodable image, which also keeps the
                // letter.
                BitmapFactory.decodeByteArray(
                    data,
                    0,
                    data.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                )
            }.getOrNull()
        }
    }
    Surface(modifier = Modifier.size(size), shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
        val image = avatar
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = "头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else Box(contentAlignment = Alignment.Center) {
            // An empty name takes nothing, so the circle stays blank.
            Text(name.take(1).uppercase(Locale.ROOT), style = MaterialTheme.typography.titleMedium)
        }
    }
}
