package com.synonix.app.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.KeyPair
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The device key pair that end-to-end texts and attachments are wrapped for (the same keystore
 * key as E2EEMessaging), its publication to the server, and the encrypted attachment transfer.
 */
object AttachmentCrypto {
    internal fun pair(account: String): KeyPair = E2EEMessaging.pair(account)

    internal val oaep: OAEPParameterSpec get() = E2EEMessaging.oaep

    /** Publishes this device's public key, under the account as key id, so peers can encrypt for it. */
    suspend fun register(account: String, token: String) {
        val encoded = withContext(Dispatchers.IO) { pair(account).public.encoded }
        LiveApi.request("security/keys", token, JSONObject().put("keyId", account).put("publicKey", SecureFile.b64(encoded)))
    }

    /** The file key of a server attachment, unwrapped from the wrap made for this account's key. */
    fun unwrap(account: String, attachment: JSONObject): ByteArray {
        val keys = attachment.getJSONObject("keys")
        val wrapped = keys.optString(account).ifBlank { throw IllegalStateException("此设备没有该附件的解密密钥") }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, pair(account).private, oaep)
        return cipher.doFinal(SecureFile.bytes(wrapped))
    }

    /** Encrypts the picked file, uploads it in chunks and returns the chat message the server made for it. */
    suspend fun send(
        context: Context,
        uri: Uri,
        sender: String,
        recipient: String,
        sessionToken: String,
        sessionId: String,
        storageMode: String,
        downloadPermitted: Boolean,
        onProgress: (String) -> Unit,
    ): JSONObject = uploadAttachment(onProgress, context, uri, sender, sessionToken, recipient, sessionId, storageMode, downloadPermitted)

    /** Decrypts a received attachment ({localSecureFile}) to a plain file; returns it with its type. */
    suspend fun materialize(context: Context, received: JSONObject): Pair<File, String> =
        SecureFile.materialize(context, File(received.getString("localSecureFile")))
}
