package com.synonix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.synonix.app.data.AttachmentCrypto
import com.synonix.app.data.FileTransfer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fetches a secure conversation's attachment, decrypts it on this device and offers it to another
 * app; SecureFile refuses the plain copy when the sender forbade downloads.
 */
class SecureOpenAttachment(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val attachment: JSONObject,
    private val context: Context,
    private val account: String,
    private val token: String,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val received = FileTransfer.receive(context, account, token, attachment.getString("id"))
                val (plain, mime) = AttachmentCrypto.materialize(context, received)
                val uri = FileProvider.getUriForFile(context, context.packageName + ".attachments", plain)
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "打开附件").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error.value = "附件打开失败：${failure.message}"
            } finally {
                busy.value = false
            }
        }
    }
}
