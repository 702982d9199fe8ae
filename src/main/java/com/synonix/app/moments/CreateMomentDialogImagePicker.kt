/*
 * Compresses a picked image URI, stores the result as the draft image and sets a status message.
 */
package com.synonix.app.moments

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun pickCreateMomentImage(
    context: Context,
    uri: Uri,
    image: MutableState<PreparedMomentImage?>,
    imageMessage: MutableState<String>
) {
    val prepared = compressMomentImage(context, uri)
    image.value = prepared
    // Integer division truncates: 150000 bytes shows as 146 KB.
    imageMessage.value =
        prepared?.let { "已压缩至 ${it.bytes.size / 1024} KB · ${it.width}×${it.height}" } ?: "图片处理失败"
}
