/*
 * Runs an attachment fetch as a no-argument callback: the class captures everything receive needs
 * and, when invoked, calls it with export off, so a successful fetch only lands in received.
 * receive works inside a coroutine on the given scope, so callers return at once and the outcome
 * shows up later in received or error.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.synonix.app.data.FileTransfer
import kotlinx.coroutines.launch
import org.json.JSONObject

private class GroupAttachmentMessageReceiver(private val scope: CoroutineScope, private val context: Context, private val account: String, private val token: String, private val data: JSONObject, private val save: ManagedActivityResultLauncher<String, Uri?>, private val received: MutableState<String?>, private val error: MutableState<String?>) : () -> Unit { override fun invoke() = receive(scope, context, account, token, data, save, received, error, false) }

/** Fetches the attachment in data and keeps the fetched copy in received; with export it then asks where to save it. */
private fun receive(scope: CoroutineScope, context: Context, account: String, token: String, data: JSONObject, save: ManagedActivityResultLauncher<String, Uri?>, received: MutableState<String?>, error: MutableState<String?>, export: Boolean) {
    // Any exception from the fetch, including a missing id in data, is caught by runCatching below
    // rather than escaping the coroutine.
    scope.launch {
        runCatching { FileTransfer.receive(context, account, token, data.getString("id")) }
            .onSuccess {
                received.value = it.toString()
                // The save launcher starts only after a successful fetch, suggesting the result's
                // name or a fixed default name when that name is blank.
                if (export) save.launch(it.optString("name").ifBlank { "附件" })
            }
            .onFailure { error.value = it.message ?: "无法打开附件" }
    }
}
