/*
 * Turns a picked image URI into an avatar payload and preview bitmap, which are held in state
 * until registration uploads them. On failure, the root cause message is shown as the status
 * instead.
 */
package com.synonix.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun pickAvatar(
    status: MutableState<String>,
    context: android.content.Context,
    uri: Uri,
    avatarPayload: MutableState<String>,
    avatarPreview: MutableState<Bitmap?>
) {
    status.value = "正在处理头像"
    val prepared = runCatching { context.prepareAvatar(uri) }
    prepared.onSuccess { avatar ->
        avatarPayload.value = avatar.payload
        avatarPreview.value = avatar.preview
        status.value = "头像已选择，注册后保存"
    }.onFailure { error ->
        val root = rootCause(error)
        status.value = root.message ?: "头像读取失败"
    }
}
