package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import com.synonix.app.data.AttachmentCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Decrypts a received attachment and writes the plain file to the document the user picked. */
internal suspend fun exportAttachment(context: Context, cipher: JSONObject, target: Uri, onError: (String) -> Unit) {
    runCatching { withContext(Dispatchers.IO) { copyAttachment(context, target, AttachmentCrypto.materialize(context, cipher).first) } }
        .onFailure { onError(it.message ?: "保存失败") }
}
