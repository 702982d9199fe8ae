/*
 * Encrypts one text for several recipients: encrypt seals the UTF-8 text with a fresh AES-256-GCM
 * key and wraps that key under each RSA public key, and decrypt unwraps one recipient's copy and
 * opens the text. Both calls must get the same aad.
 */
package com.synonix.app.ui

import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

object SecureTextCodec {
    /**
     * Shared by encrypt and decrypt, so a wrapped key only unwraps with these same OAEP settings.
     */
    private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

    // Encrypts the text with a one-off AES-GCM key, which is then wrapped with RSA-OAEP for every key id.
    fun encrypt(text: String, keys: Map<String, PublicKey>, aad: String): SecureTextEnvelope {
        // With no keys, no recipient could recover the AES key.
        require(keys.isNotEmpty())
        val symmetricKey = ByteArray(32).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(symmetricKey, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            // GCM appends its 128-bit tag, so the ciphertext is 16 bytes longer than the UTF-8
            // input.
            val ciphertext = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
            val sealedKeys = keys.mapValues { (_, key) ->
                Cipher.getInstance("RSA/ECB/OAEPPadding").run {
                    init(Cipher.ENCRYPT_MODE, key, oaep)
                    doFinal(symmetricKey)
                }
            }
            SecureTextEnvelope(nonce, ciphertext, sealedKeys)
        } finally {
            // Zeroes the plain AES key even if encryption throws.
            symmetricKey.fill(0)
        }
    }

    // Unwraps the AES key stored for keyId and decrypts the message with it.
    fun decrypt(envelope: SecureTextEnvelope, privateKey: PrivateKey, keyId: String, aad: String): String {
        val wrappedKey = envelope.keys[keyId] ?: error("该设备没有此消息的密钥")
        val symmetricKey = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.DECRYPT_MODE, privateKey, oaep)
            doFinal(wrappedKey)
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(symmetricKey, "AES"), GCMParameterSpec(128, envelope.nonce))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            // doFinal throws if the ciphertext, nonce or aad differ from encryption, because the
            // GCM tag then fails to verify.
            String(cipher.doFinal(envelope.ciphertext), Charsets.UTF_8)
        } finally {
            symmetricKey.fill(0)
        }
    }
}
