/*
 * Sends the pending attachment straight through sendAttachment without first posting any consent
 * request, passing every state holder through unchanged.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun attachmentSendEndpointsOnly(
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
) {
    // The arguments follow the same order as the consent path and differ only in the final flag,
    // which is false here.
    sendAttachment(pendingUri, onAttachmentHandled, busy, consent, error, sending, context, account, peer, token, conv, readOnly, total, olderPage, decoded, rows, loading, connected, lastRead, false)
}
