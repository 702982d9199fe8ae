package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.synonix.app.data.FileTransfer
import java.util.concurrent.CancellationException

/**
 * Sends the picked file encrypted into the secure conversation, kept on the server when nas is
 * true and otherwise only relayed between the two ends, then reloads the conversation.
 */
internal suspend fun sendAttachment(
    pendingUri: String,
    onAttachmentHandled: () -> Unit,
    busy: MutableState<Boolean>,
    consent: MutableState<Boolean>,
    error: MutableState<String>,
    sending: MutableState<String>,
    context: Context,
    account: String,
    peer: String,
    token: String,
    conv: String,
    readOnly: Boolean,
    total: MutableIntState,
    olderPage: MutableIntState,
    decoded: Map<String, String>,
    rows: MutableState<List<SecureDisplayMessage>>,
    loading: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    lastRead: MutableState<String>,
    nas: Boolean,
) {
    busy.value = true
    consent.value = false
    error.value = ""
    try {
        AttachmentConsentPolicy.choose(context, account, nas)
        FileTransfer.send(context, Uri.parse(pendingUri), account, peer, token, conv, if (nas) "nas" else "endpoints") { sending.value = it }
        onAttachmentHandled()
        fetchSecureConversation(conv, token, readOnly, total, olderPage, context, account, decoded, rows, loading, connected, error, lastRead)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        error.value = failure.message ?: "附件发送失败"
    } finally {
        sending.value = ""
        busy.value = false
    }
}
