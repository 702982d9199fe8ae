/*
 * Seals each message with a fresh AES-256-GCM key and wraps that key with the recipient's RSA
 * public key using OAEP. Receiving reverses this with a per-account RSA private key held in
 * AndroidKeyStore. encrypt and decrypt both catch every Exception and return null instead. The
 * payload travels as four Base64 fields nested under "encrypted", while "content" holds
 * placeholder text.
 */
package com.synonix.app.data

import android.security.keystore.KeyGenParameterSpec
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * End-to-end encryption for messages.
 * Uses RSA-OAEP to encrypt AES-GCM key, then AES-GCM to encrypt content.
 */
object E2EEMessaging {

    /**
     * NO_WRAP keeps each field on one line, and DEFAULT decoding also accepts input that contains
     * line breaks.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun bytes(s: String) = Base64.decode(s, Base64.DEFAULT)
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Takes the first 24 of SHA-256's 64 hex characters, so one account always maps to the same
     * keystore entry.
     */
    private fun alias(account: String) = "synonix.e2ee.msg.rsa." + hash(account).take(24)

    /**
     * Returns the stored pair if it exists. Otherwise it generates a 2048-bit decrypt-only RSA
     * key, so calling decrypt for a new account creates a key as a side effect.
     */
    internal fun pair(account: String): KeyPair {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias(account))) return KeyPair(store.getCertificate(alias(account)).publicKey, store.getKey(alias(account), null) as PrivateKey)
        return KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(alias(account), android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048).setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setDigests(android.security.keystore.KeyProperties.DIGEST_SHA256).build())
        }.generateKeyPair()
    }

    /**
     * Shared by both wrap and unwrap, because their OAEP settings must match or unwrapping fails
     * and decrypt returns null.
     */
    internal val oaep: OAEPParameterSpec get() = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

    /** Encrypt message content. Returns the encrypted fields as JSON or null on failure. */
    suspend fun encrypt(plaintext: String, publicKeyB64: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            // publicKeyB64 must be an X.509-encoded RSA key; bad Base64 or a bad key throws, which
            // is caught and returns null.
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes(publicKeyB64)))

            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            // A new 12-byte random nonce for each message, so no key and nonce pair is ever
            // reused.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            // The output is plaintext length plus 16: "hi" is 2 UTF-8 bytes and yields 18, whose
            // last 16 are copied out as the tag.
            val content = cipher.doFinal(plaintext.toByteArray())
            // GCM appends the 128-bit tag to the end of the ciphertext
            val tag = content.copyOfRange(content.size - 16, content.size)

            // Wrap AES key with RSA public key
            val wrapCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            wrapCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaep)
            // A 2048-bit key gives 256 bytes of wrapped key.
            val wrappedKey = wrapCipher.doFinal(key.encoded)

            JSONObject().apply {
                put("nonce", b64(iv))
                put("wrappedKey", b64(wrappedKey))
                // The ciphertext field still ends with the tag, which is what decrypt's doFinal
                // checks.
                put("ciphertext", b64(content))
                put("authTag", b64(tag))
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Decrypt a message encrypted payload, or null on failure. */
    suspend fun decrypt(encrypted: JSONObject, account: String): String? = withContext(Dispatchers.IO) {
        try {
            // A missing field makes getString throw, so the payload decrypts to null.
            val iv = bytes(encrypted.getString("nonce"))
            val wrappedKeyBytes = bytes(encrypted.getString("wrappedKey"))
            val ctBytes = bytes(encrypted.getString("ciphertext"))
            val tagBytes = bytes(encrypted.getString("authTag"))

            // Unwrap AES key with private key from Android Keystore
            val unwrapCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // If the key for this account is absent or different, unwrapping throws and the result
            // is null.
            unwrapCipher.init(Cipher.DECRYPT_MODE, pair(account).private, oaep)
            val aesKey = SecretKeySpec(unwrapCipher.doFinal(wrappedKeyBytes), "AES")

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
            cipher.updateAAD(ByteArray(0))
            // Fails with a thrown tag mismatch when the ciphertext or nonce was altered, which
            // gives null.
            String(cipher.doFinal(ctBytes))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks only that the fields are present; decryption can still fail.
     */
    fun isEncrypted(message: JSONObject): Boolean = message.has("encrypted") && message.getJSONObject("encrypted").has("nonce")

    /**
     * Changes the given message in place and returns it, replacing content with placeholder text
     * so the plaintext is not sent alongside the encrypted fields.
     */
    fun addEncryptedField(message: JSONObject, encrypted: JSONObject): JSONObject {
        return message.apply {
            put("encrypted", encrypted)
            put("content", "[E2EE 加密消息]")
        }
    }
}
