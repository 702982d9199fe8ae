/*
 * Suspend helpers that check and record the attachment storage consent with the server; each sets
 * busy for the request and writes failures to error. A thumbnail helper decodes a downsampled
 * bitmap from a content Uri.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

/**
 * A null token or account is sent as "". If the local policy resolves to "endpoints", the
 * attachment goes out with false whatever the server says; otherwise it is sent with true only
 * after the server reports acceptance, else the user is told to read the terms.
 */
internal suspend fun confirmAttachmentConsent(busy: MutableState<Boolean>, error: MutableState<String>, token: State<String?>, context: Context, me: State<String?>, session: ChatLayoutSession, approved: MutableState<Boolean>) {
    // The previous error is cleared before the check.
    busy.value = true; error.value = ""; runCatching {
        liveApiFreshRequest("attachments/consent", token.value ?: "")
    }.onSuccess { consent ->
        if (AttachmentConsentPolicy.effectiveStorage(context, me.value ?: "", "nas") == "endpoints") send(me, context, session, token, approved, false)
        else if (!consent.optBoolean("accepted")) error.value = "请点击加密附件，阅读并确认存储条款"
        else send(me, context, session, token, approved, true)
    }.onFailure { error.value = it.message ?: "无法核对存储条款" }; busy.value = false
}
internal suspend fun saveAttachmentConsent(busy: MutableState<Boolean>, token: State<String?>, context: Context, me: State<String?>, consentOpen: MutableState<Boolean>, error: MutableState<String>) {
    busy.value = true; runCatching {
        // The server save runs before the local choice, so a failed request records nothing
        // locally and leaves the consent dialog open.
        liveApiRequest("attachments/consent", token.value ?: "", JSONObject().put("accepted", true).put("version", 1))
        AttachmentConsentPolicy.choose(context, me.value ?: "", true)
    }.onSuccess { consentOpen.value = false }.onFailure { error.value = it.message ?: "保存失败" }; busy.value = false
}
private suspend fun loadAttachmentThumbnail(context: Context, uri: Uri): Bitmap? = runCatching {
    // inSampleSize 4 decodes a 4000×3000 image as 1000×750. Unreadable input yields null.
    context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 4 }) }
}.getOrNull()
