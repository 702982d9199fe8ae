package com.synonix.app.data

import android.content.Context
import android.net.Uri
import com.synonix.app.ui.AttachmentConsentPolicy
import com.synonix.app.ui.GroupAttachmentKeys
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FileTransfer {
    /**
     * Runs block at most 3 times, waiting 700 ms and then 1400 ms between tries. A LiveFailure
     * whose status is not 429 or a 5xx gateway/server code is rethrown at once, as is any failure
     * on the third try.
     */
    private suspend fun <T> retry(block: suspend () -> T): T {
        repeat(3) { attempt ->
            try {
                return block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not retried or swallowed.
                throw e
            } catch (e: Exception) {
                if (attempt == 2 || e is LiveFailure && e.status !in setOf(429, 500, 502, 503, 504)) throw e
                delay(700L * (attempt + 1))
            }
        }
        // Never reached, because the last attempt either returns or throws.
        throw IllegalStateException("unreachable")
    }

    /**
     * Returns keyId -> base64 RSA-OAEP wrap of the file key. Keys are listed for the account
     * itself as well as the peer.
     */
    private suspend fun wraps(context: Context, account: String, peer: String?, token: String, key: ByteArray): JSONObject {
        if (peer?.startsWith("group-attachments:") == true) {
            return GroupAttachmentKeys.wraps(context, account, peer, token, key)
        }
        AttachmentCrypto.register(account, token)
        val result = JSONObject()
        val prefs = context.getSharedPreferences("attachment_pins", Context.MODE_PRIVATE)
        listOf(account, peer).forEach { wanted ->
            val response = LiveApi.request("security/keys?account=${URLEncoder.encode(wanted, "UTF-8")}", token)
            // Accepts either a "keys" array or a single "key" object.
            val listed = response.optJSONArray("keys") ?: JSONArray().also { list ->
                response.optJSONObject("key")?.let(list::put)
            }
            // An account with no listed keys aborts the whole wrap.
            if (listed.length() <= 0) throw IllegalStateException("对方需先登录新版安卓启用附件密钥")
            for (index in 0 until listed.length()) {
                val item = listed.getJSONObject(index)
                // Without a keyId the account name is used. A repeated keyId overwrites the
                // earlier wrap in result.
                val keyId = item.optString("keyId", wanted)
                val encoded = SecureFile.bytes(item.getString("publicKey"))
                val fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it) }
                // Lowercase hex SHA-256 of the encoded key must match the server's fingerprint
                // exactly.
                if (fingerprint != item.getString("fingerprint")) throw IllegalStateException("公钥指纹不匹配")
                val pin = "$account:$keyId"
                val old = prefs.getString(pin, null)
                // A fingerprint is pinned the first time it is seen. A different one later for the
                // same pin stops the send.
                if (old != null && old != fingerprint) throw IllegalStateException("联系人设备密钥已变化，请先核验")
                // commit() is synchronous, so a pin that fails to persist aborts before any key is
                // wrapped.
                if (old == null && !prefs.edit().putString(pin, fingerprint).commit()) error("Check failed.")
                val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))
                val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, AttachmentCrypto.oaep)
                result.put(keyId, SecureFile.b64(cipher.doFinal(key)))
            }
        }
        return result
    }

    suspend fun send(
        context: Context?,
        uri: Uri?,
        account: String?,
        peer: String?,
        token: String?,
        conversation: String?,
        storage: String?,
        allowDownload: Boolean = true,
        onProgress: (String) -> Unit = {}
    ): JSONObject {
        // The consent policy may replace the requested storage, but only when context, account and
        // storage are all given.
        val usage = if (context != null && account != null && storage != null) {
            AttachmentConsentPolicy.effectiveStorage(context, account, storage)
        } else {
            storage
        }
        return withContext(Dispatchers.IO) {
            val live = peer != null && token != null && conversation != null && usage == PublicLiveTransport.STORAGE
            onProgress("读取文件")
            val packageInput = if (live) {
                PublicLiveTransport.prepareUpload(context!!, uri!!, account!!, conversation!!)
            } else {
                AttachmentPackager.prepare(context!!, uri!!, AttachmentConsentPolicy.requireExpiryForStore(usage))
            }
            // The package is closed even if reading fails. The whole file is held in memory from
            // here on.
            val plain = try {
                packageInput.input().use { it.readBytes() }
            } finally {
                packageInput.close()
            }
            // A new key is used for each file. It encrypts both the content and the manifest.
            val key = AttachmentCrypto.key()
            onProgress("加密文件")
            val encrypted = AttachmentCrypto.encrypt(plain, key)
            val stored = if (live) {
                onProgress("上传到公有直传")
                PublicLiveTransport.upload(packageInput.transportName(), encrypted, account!!, token!!)
            } else {
                onProgress("上传私有中转")
                val user = LiveApi.user(account!!, token!!)
                LiveApi.file(packageInput.transportName(), encrypted, conversation, token, usage).also {
                    it.put("transport", "store_forward")
                    // publicId binds user, peer, name, ciphertext size and fileId.
                    it.put("publicId", SecureFile.b64(AttachmentCrypto.aad(user, peer!!, packageInput.transportName(), encrypted.size.toLong(), it.getString("fileId"))))
                }
            }
            val id = stored.getString("fileId")
            onProgress("封装文件密钥")
            val keys = wraps(context!!, account!!, peer, token!!, key)
            val manifest = JSONObject().put("version", 2).put("fileId", id)
                .put("size", encrypted.size).put("allowDownload", allowDownload).put("keys", keys)
            if (stored.optString("transport") == "public_live") {
                manifest.put("windows", stored.getJSONArray("windows"))
            } else {
                manifest.put("accessToken", stored.getString("accessToken"))
            }
            onProgress("发送加密消息")
            // size and digest describe the ciphertext, not the plaintext.
            JSONObject().put("type", "secure_file").put("name", packageInput.transportName()).put("mime", "application/octet-stream").put("size", encrypted.size).put("digest", storedDigest(encrypted)).put("transport", if (live) PublicLiveTransport.STORAGE else PublicLiveTransport.PRIVATE_STORAGE).put("encryption", AttachmentCrypto.ENC).put("manifest", AttachmentCrypto.encryptMeta(manifest, key))
        }
    }

    private fun storedDigest(data: ByteArray): String = SecureFile.sha256(data).joinToString("") { "%02x".format(it) }

    suspend fun describe(context: Context?, account: String?, token: String?, id: String?): JSONObject {
        return withContext(Dispatchers.IO) {
            if (!PublicLiveTransport.isKey(id)) return@withContext LiveApi.media(id.orEmpty(), token.orEmpty(), context, account)
            // A public key id is itself the encrypted manifest.
            val manifest = JSONObject(AttachmentCrypto.decryptMeta(SecureFile.bytes(id.orEmpty()), AttachmentCrypto.key(), AttachmentCrypto.MANIFEST_AAD))
            val windows = manifest.getJSONArray("windows")
            if (manifest.getInt("version") != 2 || windows.length() <= 0) error("文件描述无效")
            // ttl comes from the first window and defaults to 3600.
            JSONObject().put("key", id).put("name", "encrypted-file.bin").put("mime", "application/octet-stream").put("size", manifest.getInt("size")).put("windows", windows).put("ttl", windows.getJSONObject(0).optInt("ttl", 3600)).put("stored", false).put("kind", "file").put("fileId", manifest.getString("fileId"))
        }
    }

    suspend fun receive(context: Context?, account: String?, token: String?, id: String?, onProgress: (String) -> Unit = {}): JSONObject {
        return withContext(Dispatchers.IO) {
            if (!PublicLiveTransport.isKey(id)) {
                onProgress("下载私有中转")
                val user = LiveApi.user(account!!, token!!)
                val descriptor = LiveApi.startFile(FileDescriptor.fromMessage(JSONObject(id!!)), user)
                val encrypted = LiveApi.download(descriptor, null, user)
                JSONObject().put("name", descriptor.name).put("size", descriptor.size).put("data", SecureFile.b64(encrypted))
            } else {
                onProgress("下载密文")
                val descriptor = SecureFile.bytes(id.orEmpty())
                val encrypted = PublicLiveTransport.receive(descriptor, account!!, token!!, null)
                var key: ByteArray? = null
                try {
                    onProgress("解密清单")
                    key = AttachmentCrypto.key()
                    val manifest = JSONObject(
                        AttachmentCrypto.decryptMeta(descriptor, key, AttachmentCrypto.MANIFEST_AAD)
                    )
                    if (manifest.getInt("version") != 2) error("文件清单不匹配")
                    onProgress("验证密文")
                    // The ciphertext length is checked against the manifest before decrypting.
                    if (encrypted.size != manifest.getInt("size")) error("文件大小不匹配")

                    val plain = AttachmentCrypto.decrypt(encrypted, key)
                    onProgress("校验明文")
                    JSONObject().put("fileId", manifest.getString("fileId")).put("name", "encrypted-file.bin").put("size", plain.size).put("data", SecureFile.b64(plain))
                } finally {
                    key?.let { Arrays.fill(it, 0) }
                    Arrays.fill(encrypted, 0)
                    Arrays.fill(descriptor, 0)
                }
            }
        }
    }
}
