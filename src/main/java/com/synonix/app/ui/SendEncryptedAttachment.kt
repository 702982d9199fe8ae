/*
 * Sends an encrypted attachment to a contact and reports progress and the outcome through Compose
 * state. AttachmentCrypto.send does the work with the session token, session id, storage mode and
 * download flag, and pushes each percent value into the progress state. On success the returned
 * message replaces any row with the same id in the message list. The finally block resets the busy
 * and owner state on success, failure and cancellation.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.AttachmentCrypto
import java.util.concurrent.CancellationException

internal suspend fun sendEncryptedAttachment(
    context: Context,
    uri: Uri,
    contact: String,
    me: State<String>,
    token: State<String>,
    id: MutableState<String>,
    storage: State<String>,
    attachmentDownload: MutableState<Boolean>,
    attachmentProgress: MutableState<String>,
    messages: MutableState<List<MessageRow>>,
    attachmentNotice: MutableState<String>,
    error: MutableState<Boolean>,
    attachmentBusy: MutableState<Boolean>,
    attachmentOwner: MutableState<String>
) {
    try {
        val msg = AttachmentCrypto.send(
            context = context,
            uri = uri,
            sender = me.value,
            recipient = contact,
            sessionToken = token.value,
            sessionId = id.value,
            storageMode = storage.value,
            downloadPermitted = attachmentDownload.value
        ) { percent ->
            attachmentProgress.value = percent
        }
        val row = msg.messageRow(me.value)
        // Replace any row with the same id by the confirmed one
        messages.value = (messages.value.filter { it.id != row.id } + row)
        // The notice depends on the storage mode: "nas" means the server kept the file, and any
        // other mode means a temporary relay waiting for the recipient.
        attachmentNotice.value =
            if (storage.value == "nas") "加密附件已被服务器保存"
            else "加密附件已完成临时中转，等待对方领取"
        attachmentProgress.value = ""
        error.value = false
    } catch (exc: CancellationException) {
        attachmentNotice.value = "发送已中断，请重新选择附件并核对聊天记录"
        // The exception is rethrown so cancellation still propagates, and the progress text is
        // left uncleared on this path.
        throw exc
    } catch (exc: Exception) {
        attachmentNotice.value = "附件未确认：${exc.message}"
        attachmentProgress.value = ""
        error.value = true
    } finally {
        attachmentBusy.value = false
        attachmentOwner.value = ""
    }
}
