package com.synonix.app.moments

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.synonix.app.ui.liveApiRequest
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveMomentImage(
    item: MomentItem,
    token: MutableState<String>,
    context: Context,
    uri: Uri,
    downloadMessage: MutableState<String>,
) {
    // Any exception from the request, the Base64 decode or the write lands in onFailure, and its
    // message is shown.
    runCatching {
        val response = liveApiRequest(
            "moments/download?id=${URLEncoder.encode(item.id, "UTF-8")}",
            token.value,
        )
        val bytes = Base64.decode(response.getString("image"), Base64.DEFAULT)
        withContext(Dispatchers.IO) {
            // Write the downloaded image into the target chosen by the user; a target that
            // cannot be opened fails the save.
            saveImageBytes(context, uri, bytes)
        }
    }.onSuccess {
        downloadMessage.value = "图片已保存"
    }.onFailure { error ->
        downloadMessage.value = error.message ?: "保存失败"
    }
}
