/*
 * Sends and receives encrypted attachments and wraps each attachment's key for its recipients.
 * retry re-runs a failing network call a few times before giving up. wraps encrypts a raw
 * attachment key with RSA-OAEP under every published public key of the account and the peer,
 * pinning each key's fingerprint on the device the first time it is seen. Peers that start with
 * "group-attachments:" go to GroupAttachmentKeys instead, and sendGroup builds exactly that
 * prefix. send applies the user's storage consent before uploading, while describe and receive
 * move their work onto the IO dispatcher.
 */
package com.synonix.app.data

import android.content.Context
import android.net.Uri
import com.synonix.app.ui.AttachmentConsentPolicy
import com.synonix.app.ui.GroupAttachmentKeys
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FileTransfer {
    /**
     * Makes at most three attempts and returns the first success. Cancellation is always rethrown.
     * A LiveFailure whose status is not 429, 500, 502, 503 or 504 fails at once, while any other
     * exception is retried. For example, two 503 failures wait 700 ms and then 1400 ms, and a
     * failure on the third attempt is thrown.
     */
    internal suspend fun <T> retry(block: suspend () -> T): T {
        repeat(3) { attempt ->
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (attempt == 2 || e is LiveFailure && e.status !in setOf(429, 500, 502, 503, 504)) throw e
                delay(700L * (attempt + 1))
            }
        }
        // Kotlin needs a result after repeat, but the third attempt always either returns or
        // throws.
        throw IllegalStateException("unreachable")
    }

    /**
     * Returns a JSON object that maps each keyId to the base64 RSA-OAEP ciphertext of key,
     * covering every key listed for the account and then the peer. A keyId that both accounts
     * share keeps the peer's entry.
     */
    internal suspend fun wraps(context: Context, account: String, peer: String?, token: String, key: ByteArray): JSONObject {
        if (peer?.startsWith("group-attachments:") == true) {
            return GroupAttachmentKeys.wraps(context, account, peer, token, key)
        }
        AttachmentCrypto.register(account, token)
        val result = JSONObject()
        val prefs = context.getSharedPreferences("attachment_pins", Context.MODE_PRIVATE)
        listOf(account, peer).forEach { wanted ->
            val response = LiveApi.request("security/keys?account=${URLEncoder.encode(wanted, "UTF-8")}", token)
            // Accepts either a "keys" array or a single "key" object from the server.
            val listed = response.optJSONArray("keys") ?: JSONArray().also { list ->
                response.optJSONObject("key")?.let(list::put)
            }
            // If either side has no keys, the whole wrap fails and returns nothing partial.
            if (listed.length() <= 0) throw IllegalStateException("对方需先登录新版安卓启用附件密钥")
            for (index in 0 until listed.length()) {
                val item = listed.getJSONObject(index)
                val keyId = item.optString("keyId", wanted)
                val encoded = SecureFile.bytes(item.getString("publicKey"))
                val fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it) }
                // The fingerprint is the lowercase hex SHA-256 of the decoded public key bytes,
                // and it must equal the value the server reports.
                if (fingerprint != item.getString("fingerprint")) throw IllegalStateException("公钥指纹不匹配")
                val pin = "$account:$keyId"
                val old = prefs.getString(pin, null)
                // The first fingerprint seen for each pin is kept. A later change throws instead
                // of encrypting to the new key.
                if (old != null && old != fingerprint) throw IllegalStateException("联系人设备密钥已变化，请先核验")
                // commit writes synchronously, so a pin that fails to persist aborts the wrap.
                if (old == null && !prefs.edit().putString(pin, fingerprint).commit()) error("Check failed.")
                val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))
                val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, AttachmentCrypto.oaep)
                result.put(keyId, SecureFile.b64(cipher.doFinal(key)))
            }
        }
        return result
    }

    /** Sends a picked file as an encrypted chunked attachment under the storage the user consented to. */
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
        // The consent policy applies only when context, account and storage are all non-null.
        // Otherwise the raw storage passes through.
        val effectiveStorage = if (context != null && account != null && storage != null) {
            AttachmentConsentPolicy.effectiveStorage(context, account, storage)
        } else {
            storage
        }
        // Any null argument throws a NullPointerException here.
        return uploadAttachment(onProgress, context!!, uri!!, account!!, token!!, peer!!, conversation!!, effectiveStorage!!, allowDownload)
    }

    /** Describes a file picked for a group: its URI, the sender, its name and its type. */
    suspend fun preparePicked(context: Context, account: String, token: String, uri: String): JSONObject = withContext(Dispatchers.IO) {
        val picked = Uri.parse(uri)
        // Falls back to "附件" as the name and to application/octet-stream as the type when the URI
        // gives neither.
        JSONObject().put("uri", uri).put("account", account).put("name", picked.lastPathSegment ?: "附件")
            .put("mime", context.contentResolver.getType(picked) ?: "application/octet-stream")
    }

    /**
     * Sends a file described by preparePicked to a group, always stored on the server, with its key
     * wrapped for every member; returns the attachment of the posted message.
     */
    suspend fun sendGroup(context: Context, token: String, conversation: String, version: Long, mime: String, name: String, file: JSONObject, group: JSONObject, allowDownload: Boolean): JSONObject =
        uploadAttachment({}, context, Uri.parse(file.getString("uri")), file.getString("account"), token, "group-attachments:$conversation", conversation, "nas", allowDownload)
            .getJSONObject("attachment")

    /**
     * Null arguments throw a NullPointerException once the work is on the IO dispatcher.
     */
    suspend fun describe(context: Context?, account: String?, token: String?, id: String?): JSONObject =
        withContext(Dispatchers.IO) { describeFile(context!!, account!!, id!!, token!!) }

    suspend fun receive(context: Context?, account: String?, token: String?, id: String?, onProgress: (String) -> Unit = {}): JSONObject =
        withContext(Dispatchers.IO) { receiveAttachment(context!!, account!!, id!!, token!!, onProgress) }
}
