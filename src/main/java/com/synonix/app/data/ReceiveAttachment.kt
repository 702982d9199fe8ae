/*
 * Downloads an attachment into a local encrypted file, or returns the cached path if that file
 * already exists. Each piece is fetched with retries, decrypted only to check its length, and
 * stored still encrypted in a temporary file. The header is written last, then the file is renamed
 * into place.
 */
package com.synonix.app.data

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import javax.crypto.Cipher
import kotlin.math.max
import org.json.JSONObject

@Suppress("LongMethod","CyclomaticComplexMethod")
suspend fun receiveAttachment(context: Context,account: String,id: String,token: String,onProgress: (String)->Unit): JSONObject {
    val file = SecureFile.cached(context, account, id)
    if (file.exists()) return JSONObject().put("localSecureFile", file.absolutePath)
    val meta = LiveApi.request("files/meta?id=${URLEncoder.encode(id,"UTF-8")}", token)
    val wrapped = meta.getJSONObject("attachment")
    val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, AttachmentCrypto.pair(account).private, AttachmentCrypto.oaep) }
    val key = AttachmentCrypto.unwrap(account, wrapped)
    val tmp = File(file.path + ".tmp")
    try {
        val header = JSONObject(wrapped.toString()).put("localKey", TokenVault.encode(SecureFile.b64(key)))
        val metadata = SecureFile.metadata(header, key)
        val size = metadata.getLong("size")
        // pieces are 1 MiB each
        val pieces = max(1L, (size + SecureFile.CHUNK - 1L) / SecureFile.CHUNK).toInt()
        if (size < 0 || size >= 999934465L || pieces != wrapped.getInt("pieces")) error("附件大小或分块信息不匹配")
        RandomAccessFile(tmp, "rw").use { out ->
            // chunk data begins after the space reserved for the header
            out.seek(SecureFile.DATA_OFFSET)
            repeat(pieces) { index ->
                val encrypted = FileTransfer.retry { receiveChunk(id, index, token) }
                val plain = SecureFile.crypt(false, key, SecureFile.bytes(header.getString("noncePrefix")), index + 1L, encrypted)
                // Every piece but the last must be full; e.g. size 2,500,000 in 3 pieces means the
                // last holds 2,500,000 − 2,097,152 = 402,848 bytes.
                val expected = if (index == pieces - 1) (size - index * 1048576L).toInt() else 1048576
                if (plain.size != expected) error("附件分块长度不匹配")
                // Each piece is stored as its ciphertext length followed by the ciphertext, and
                // the plaintext copy is wiped.
                plain.fill(0); out.writeInt(encrypted.size); out.write(encrypted)
                onProgress("正在领取加密附件 ${(index + 1) * 100 / pieces}%")
            }
            SecureFile.writeHeader(out,header)
        }
        // Renaming only after the header is written means a file found at the cache check is
        // always complete.
        if (!tmp.renameTo(file)) error("本地保存失败")
        if (wrapped.getString("storage") == "endpoints") FileTransfer.retry { ackFile(token, id) }
        return JSONObject().put("localSecureFile", file.absolutePath)
    } catch (error: Exception) { tmp.delete(); throw error } finally { key.fill(0) }
}
