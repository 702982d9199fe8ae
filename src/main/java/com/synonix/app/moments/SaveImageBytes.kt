/*
 * Writes the bytes to the URI's output stream, throwing IllegalStateException when none opens.
 */
package com.synonix.app.moments

import android.content.Context
import android.net.Uri

internal suspend fun saveImageBytes(
    context: Context,
    uri: Uri,
    bytes: ByteArray
) {
    (context.getContentResolver().openOutputStream(uri)
        ?: throw IllegalStateException("无法保存图片"))
        .use { it.write(bytes) }
}
