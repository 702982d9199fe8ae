/*
 * Loads a secure attachment for a chat item, driving the caller's Compose state flags for loading,
 * consumed, error, type, preview and viewer. It first asks the FileTransfer describe call, reached
 * by reflection, for the file's type. Image previews go through receivePreview. Non-one-time
 * images are also kept in the shared ImagePreviews map. A failure with status 410 marks the
 * attachment consumed; any other failure sets a retry message.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Same load with autoOpen set, so a finished image opens the viewer and any other type calls
 * onOpen.
 */
internal suspend fun openSecureAttachmentPreview(
    context: Context,
    account: String,
    token: String,
    id: String,
    timed: Boolean,
    key: String,
    seenPrefs: SharedPreferences,
    onOpen: () -> Unit,
    loading: MutableState<Boolean>,
    consumed: MutableState<Boolean>,
    error: MutableState<String>,
    mime: MutableState<String>,
    preview: MutableState<ImagePreview?>,
    viewer: MutableState<Boolean>
) = secureAttachmentPreviewLoad(
    context, account, token, id, timed, key, seenPrefs, onOpen, loading, consumed,
    error, mime, preview, viewer, true
)

/**
 * Learns the attachment's type, loads the picture of an image into preview (and the shared
 * cache, unless it is a one-time view) and, with autoOpen, opens the viewer, or hands other files
 * to onOpen.
 */
internal suspend fun secureAttachmentPreviewLoad(
    context: Context,
    account: String,
    token: String,
    id: String,
    timed: Boolean,
    key: String,
    seenPrefs: SharedPreferences,
    onOpen: () -> Unit,
    loading: MutableState<Boolean>,
    consumed: MutableState<Boolean>,
    error: MutableState<String>,
    mime: MutableState<String>,
    preview: MutableState<ImagePreview?>,
    viewer: MutableState<Boolean>,
    autoOpen: Boolean,
) {
    // Skips when a load is already running or a one-time attachment is gone, so repeated taps
    // start no second request.
    if (loading.value || consumed.value) return
    loading.value = true; error.value = ""
    try {
        // The type lookup runs only while mime is blank, so a retry after a later failure reuses
        // the type already learned.
        if (mime.value.isBlank()) { val info = invokeObjectSuspend("com.synonix.app.data.FileTransfer", "describe", arrayOf(Context::class.java, String::class.java, String::class.java, String::class.java), arrayOf(context, account, token, id)) as JSONObject; mime.value = info.optString("mime") }
        if (!mime.value.startsWith("image/")) { if (autoOpen) onOpen(); return }
        // Without autoOpen, a one-time image is never fetched, so prefetching cannot spend a
        // single-use view. The cache holds at most 16 entries: at 16 it removes the key its
        // iteration yields first, then stores this one.
        if (preview.value == null && (autoOpen || !timed)) { preview.value = receivePreview(context, account, token, id); if (!timed) { if (ImagePreviews.values.size >= 16) ImagePreviews.values.remove(ImagePreviews.values.keys.first()); ImagePreviews.values[key] = preview.value!! } }
        // A one-time image is recorded as seen under key before the viewer opens.
        if (autoOpen && preview.value != null) { if (timed) seenPrefs.edit().putBoolean(key, true).apply(); viewer.value = true }
    } catch (error: CancellationException) { throw error } catch (failure: Exception) {
        // HTTP 410 means the one-time attachment has already been consumed
        val status = runCatching { failure.javaClass.getMethod("getStatus").invoke(failure) as? Int }.getOrNull()
        // Any other failure leaves consumed unchanged and shows a retry prompt; the finally block
        // still clears loading.
        if (status == 410) { consumed.value = true; error.value = "" } else error.value = "附件暂不可用，点按重试"
    } finally { loading.value = false }
}
