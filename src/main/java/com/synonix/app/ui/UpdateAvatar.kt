/*
 * Uploads a new avatar by sending the result of ImageSizing.avatar for the picked uri as the
 * profile's avatar field, then refreshes ClientState. error carries both the success text and the
 * failure text, and busy is set to false in finally.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.ClientState
import com.synonix.app.data.ImageSizing
import com.synonix.app.data.LiveApi
import org.json.JSONObject

internal suspend fun updateAvatar(context: Context, uri: Uri, token: State<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        LiveApi.request("profile", token.value, JSONObject().put("avatar", ImageSizing.avatar(context, uri)))
        ClientState.refresh(token.value)
        error.value = "头像已更新"
    } catch (exception: Exception) {
        error.value = "头像更新失败：${exception.message}"
    } finally {
        busy.value = false
    }
}
