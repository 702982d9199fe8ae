/*
 * Records the user's attachment consent with the server, then sends the pending attachment through
 * sendAttachment using the caller's UI state holders. The consent request runs first, so if it
 * throws, no send happens and the failure message is written to error.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun attachmentSend(
    token: String,
    pendingUri: String,
    onAttachmentHandled: () -> Unit,
    busy: MutableState<Boolean>,
    consent: MutableState<Boolean>,
    error: MutableState<String>,
    sending: MutableState<String>,
    context: Context,
    account: String,
    peer: String,
    conv: String,
    readOnly: Boolean,
    total: MutableIntState,
    olderPage: MutableIntState,
    decoded: Map<String, String>,
    rows: MutableState<List<SecureDisplayMessage>>,
    loading: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    lastRead: MutableState<String>,
) {
    try {
        liveApiRequest("attachments/consent", token, JSONObject().put("accepted", true).put("version", 1))
        // The trailing true is passed only from this consent path, and its meaning lies inside
        // sendAttachment.
        sendAttachment(pendingUri, onAttachmentHandled, busy, consent, error, sending, context, account, peer, token, conv, readOnly, total, olderPage, decoded, rows, loading, connected, lastRead, true)
    } catch (exc: Throwable) {
        // This catches failures from both calls, and a null message falls back to the fixed text.
        error.value = exc.message ?: "确认失败"
    }
}
