/*
 * Sends a support message with its attachments. Each attachment Uri is uploaded once, or taken
 * from the uploaded cache, and the file ids are collected in order. The message then goes out with
 * the draft text, the client request id and any diagnostic. Progress and sending are reset after
 * success or failure. Draft, attachments, caches and request id are cleared only on success, so a
 * retry reuses them.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class SendSupportMessage(
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val token: String,
    private val attachments: MutableState<ArrayList<String>>,
    private val uploaded: MutableMap<String, JSONObject>,
    private val context: Context,
    private val uploadIds: MutableMap<String, String>,
    private val scope: CoroutineScope,
    private val progress: MutableState<String>,
    private val draft: MutableState<String>,
    private val requestId: MutableState<String>,
    private val diagnostic: MutableState<JSONObject?>,
    private val thread: MutableState<JSONObject?>,
) {
    suspend fun send() {
        sending.value = true
        error.value = ""
        runCatching {
            val ids = JSONArray()
            // An upload id is stored per Uri before the upload finishes, so a retry after failure
            // sends the same id.
            attachments.value.forEachIndexed { index, uriText ->
                val file = uploaded[uriText] ?: uploadSupportFile(
                    context,
                    Uri.parse(uriText),
                    token,
                    uploadIds.getOrPut(uriText) { UUID.randomUUID().toString() },
                ) { fraction ->
                    scope.launch {
                        // For example, file 2 of 3 at fraction 0.456 shows 2/3 and 45%, because
                        // toInt truncates.
                        progress.value = "上传附件 ${index + 1}/${attachments.value.size} · ${(fraction * 100).toInt()}%"
                    }
                }.also { uploaded[uriText] = it }
                ids.put(file.getString("id"))
            }
            liveApiRequest(
                "support/messages",
                token,
                JSONObject()
                    .put("text", draft.value)
                    .put("clientRequestId", requestId.value)
                    .put("fileIds", ids)
                    .also { body -> diagnostic.value?.let { body.put("diagnostic", it) } },
            )
        }
            .onSuccess { response ->
            thread.value = response.getJSONObject("thread")
            draft.value = ""
            attachments.value = arrayListOf()
            diagnostic.value = null
            uploaded.clear()
            uploadIds.clear()
            // A new id marks the next message as distinct, while a failed send keeps the old id
            // for its retry.
            requestId.value = UUID.randomUUID().toString()
        }.onFailure {
            // Rethrown so cancellation propagates; the progress and sending resets below are then
            // skipped.
            if (it is CancellationException) throw it
            error.value = it.message ?: "发送失败，请重试"
        }
        progress.value = ""
        sending.value = false
    }
}
