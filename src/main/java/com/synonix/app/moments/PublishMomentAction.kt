/*
 * Sends a new moment as JSON to the moments endpoint; on success it closes the create dialog,
 * clears cached moment pages and refreshes the list, otherwise it shows the failure message.
 * Loading stays true for the whole call.
 */
package com.synonix.app.moments

import android.util.Base64
import androidx.compose.runtime.MutableState
import com.synonix.app.ui.liveApiRequest
import org.json.JSONObject

suspend fun publishMoment(
    loading: MutableState<Boolean>,
    caption: String,
    image: PreparedMomentImage?,
    isPublic: Boolean,
    allowDownload: Boolean,
    blurred: Boolean,
    token: MutableState<String>,
    createOpen: MutableState<Boolean>,
    author: String,
    initialMoment: String,
    scopeFilter: MutableState<String>,
    selectedId: MutableState<String?>,
    items: MutableState<List<MomentItem>>,
    error: MutableState<String>
) {
    loading.value = true
    runCatching {
        val payload = JSONObject()
            .put("caption", caption)
        // Image fields, including the blur flag, are added only when an image exists, so blurred
        // is ignored for text-only posts.
        if (image != null) {
            payload
                .put("image", Base64.encodeToString(image.bytes, Base64.NO_WRAP))
                .put("imageWidth", image.width)
                .put("imageHeight", image.height)
                .put("blurred", blurred)
        }
        liveApiRequest(
            "moments",
            token.value,
            payload.put("audience", if (isPublic) "public" else "friends").put("allowDownload", allowDownload)
        )
    }.onSuccess {
        createOpen.value = false
        MomentsPageMemory.pages.clear()
        refresh(token, author, initialMoment, scopeFilter, selectedId, items, loading, error, true)
    }.onFailure {
        error.value = it.message ?: "发布失败"
    }
    // Runs after refresh returns, and refresh is also given loading, so the final value left here
    // is false.
    loading.value = false
}
