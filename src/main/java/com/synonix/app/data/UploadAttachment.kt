/*
 * Sends an attachment as an encrypted file transfer: SecureFile builds an encrypted local copy and
 * its header, FileTransfer wraps the local key for the peer, then a transfer is opened, each
 * record uploaded in order and the transfer completed. The transfer id ties these calls together;
 * once set, any exception cancels the transfer before rethrowing, and the prepared file is deleted
 * on exit.
 */
package com.synonix.app.data

import android.content.Context
import android.net.Uri
import java.io.RandomAccessFile
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

// Encrypts the attachment, uploads it piece by piece and posts the message; a started upload is cancelled on failure.
internal suspend fun uploadAttachment(
  onProgress: (String) -> Unit,
  context: Context,
  uri: Uri,
  account: String,
  token: String,
  peer: String,
  conversation: String,
  storage: String,
  allowDownload: Boolean
): JSONObject {
  onProgress("正在准备并加密附件…")
  // Endpoint storage accepts much smaller files than the other storage.
  val file = SecureFile.prepare(
    context,
    uri,
    account,
    false,
    if (storage == "endpoints") 16777216L else SecureFile.MAX_SERVER_PLAIN,
    allowDownload,
  )
  // Stays empty until the server opens a transfer, so earlier failures skip the cancel.
  var transfer = ""
  try {
    val start = SecureFile.header(file)
    val localKey = SecureFile.localKey(start)
    val keys = try {
      FileTransfer.wraps(context, account, peer, token, localKey)
    } finally {
      // Zeroes the key whether or not wrapping succeeds.
      localKey.fill(0)
    }
    val request = JSONObject()
      .put("allowDownload", allowDownload)
      .put("requestId", UUID.randomUUID().toString())
      .put("conversationId", conversation)
      .put("storage", storage)
      .put("fileBytes", start.getLong("fileBytes"))
      .put("noncePrefix", start.getString("noncePrefix"))
      .put("meta", start.getString("meta"))
      .put("keys", keys)
    val opened = FileTransfer.retry { startFileRequest(token, request) }
    transfer = opened.getString("id")
    RandomAccessFile(file, "r").use { source ->
      source.seek(SecureFile.DATA_OFFSET)
      // Each record is a four-byte length followed by that many bytes, read sequentially from
      // DATA_OFFSET and sent with its zero-based index.
      repeat(start.getInt("pieces")) { index ->
        currentCoroutineContext().ensureActive()
        val size = source.readInt()
        // A length outside this range throws IllegalStateException, which the catch turns into a
        // cancel.
        check(size in 16 until 1048593)
        val record = ByteArray(size)
        source.readFully(record)
        FileTransfer.retry { uploadChunk(transfer, index, token, record) }
        // Integer division, e.g. index 1 of 3 pieces gives 2 * 100 / 3 = 66.
        val percent = (index + 1) * 100 / start.getInt("pieces")
        onProgress("正在上传加密附件 $percent%")
      }
    }
    val sent = FileTransfer.retry { completeFileRequest(token, transfer) }
    val message = sent.getJSONObject("message")
    val cache = SecureFile.cached(context, account, transfer)
    // A failed rename throws after completion, so the catch still cancels the transfer.
    check(file.renameTo(cache)) { "发送成功，但本地缓存保存失败，请刷新聊天核对" }
    return message
  } catch (e: Exception) {
    if (transfer.isNotEmpty()) {
      // NonCancellable lets the cancel run even when the failure was coroutine cancellation.
      withContext(NonCancellable) {
        FileTransfer.retry { cancelFileRequest(token, transfer).getOrThrow() }
      }
    }
    throw e
  } finally {
    file.delete()
  }
}
