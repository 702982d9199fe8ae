/*
 * Wraps SecureTextCodec for chat messages. encrypt fetches the public keys of sender and peer from
 * the live API, encrypts the text once for all of them and returns a JSON envelope of base64
 * fields. decrypt rebuilds that envelope and opens it with this account's private key, which both
 * selfTest and decrypt fetch reflectively from AttachmentCrypto. Both sides bind the ciphertext to
 * "conv|sender|clientMessageId", so decryption needs the message's sender and clientMessageId to
 * equal the account and id given to encrypt.
 */
package com.synonix.app.ui

import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object SecureChatCrypto {
    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    private fun bytes(s: String): ByteArray = Base64.getDecoder().decode(s)

    /**
     * Round-trips a fixed phrase through the codec with this device's own key under id "self", and
     * check throws if the result differs.
     */
    suspend fun selfTest(account: String) = withContext(Dispatchers.IO) {
        // The device key pair is looked up reflectively on AttachmentCrypto.
        val attachmentCrypto = Class.forName("com.synonix.app.data.AttachmentCrypto")
        val pair = attachmentCrypto.getMethod("pair\$app", String::class.java)
            .invoke(attachmentCrypto.getField("INSTANCE").get(null), account) as KeyPair
        val encrypted = SecureTextCodec.encrypt("SynoNix secure check", mapOf("self" to pair.public), "local-check")
        check(SecureTextCodec.decrypt(encrypted, pair.private, "self", "local-check") == "SynoNix secure check") { "本机加密校验失败" }
    }

    suspend fun register(account: String, token: String) {
        invokeObjectSuspend(
            "com.synonix.app.data.AttachmentCrypto",
            "register",
            arrayOf<Class<*>>(String::class.java, String::class.java),
            arrayOf<Any?>(account, token))
    }

    suspend fun encrypt(account: String, peer: String, token: String, conv: String, id: String, text: String): JSONObject {
        val keys = mutableMapOf<String, PublicKey>()
        // Both users' keys go into one map, so a keyId listed for both keeps the peer's key.
        listOf(account, peer).forEach { user ->
            val result = liveApiFreshRequest("security/keys?account=" +
                URLEncoder.encode(user, "UTF-8"), token)
            val array = result.optJSONArray("keys")
            // A missing or empty keys array means that user has no published key, so encryption
            // stops instead of producing a message someone cannot open.
            check(array != null && array.length() > 0) {
                "${if (user == account) "本机" else "对方"}尚未准备加密密钥，请先打开聊天应用"
            }
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                keys[item.getString("keyId")] = KeyFactory.getInstance("RSA").generatePublic(
                    X509EncodedKeySpec(bytes(item.getString("publicKey"))))
            }
        }
        val encrypted = withContext(Dispatchers.IO) {
            val plain = JSONObject().put("text", text).toString()
            SecureTextCodec.encrypt(plain, keys, "$conv|$account|$id")
        }
        val registeredKeys = JSONObject()
        // Each per-key blob from the codec is stored base64-encoded under its keyId.
        encrypted.keys.forEach { (keyId, encoded) -> registeredKeys.put(keyId, b64(encoded)) }
        return JSONObject()
            .put("v", 1)
            .put("alg", "RSA-OAEP-SHA256-MGF1SHA1+A256GCM")
            .put("nonce", b64(encrypted.nonce))
            .put("ciphertext", b64(encrypted.ciphertext))
            .put("keys", registeredKeys)
    }

    suspend fun decrypt(account: String, conv: String, message: JSONObject): String = withContext(Dispatchers.IO) {
        val encrypted = message.getJSONObject("encrypted")
        val registeredKeys = encrypted.getJSONObject("keys")
        val keys = linkedMapOf<String, ByteArray>()
        // linkedMapOf keeps the JSON key order, which sets the order the candidates are tried in.
        registeredKeys.keys().forEach { keyId -> keys[keyId] = bytes(registeredKeys.getString(keyId)) }
        val envelope = SecureTextEnvelope(
            bytes(encrypted.getString("nonce")),
            bytes(encrypted.getString("ciphertext")),
            keys)
        // The device key pair is looked up reflectively on AttachmentCrypto.
        val attachmentCrypto = Class.forName("com.synonix.app.data.AttachmentCrypto")
        val pair = attachmentCrypto.getMethod("pair\$app", String::class.java)
            .invoke(attachmentCrypto.getField("INSTANCE").get(null), account) as KeyPair
        val aad = "$conv|${message.getString("sender")}|${message.getString("clientMessageId")}"
        // Only key ids belonging to this account (plain or "account@device") are tried.
        val candidates = keys.keys.filter { it == account || it.startsWith("$account@") }
        val text = candidates.firstNotNullOfOrNull { keyId ->
            runCatching { SecureTextCodec.decrypt(envelope, pair.private, keyId, aad) }.getOrNull()
        } ?: error("此设备没有该消息的解密密钥")
        JSONObject(text).getString("text")
    }
}
