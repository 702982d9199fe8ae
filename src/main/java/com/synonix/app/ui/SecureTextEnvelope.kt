/*
 * Output of SecureTextCodec.encrypt: GCM nonce, ciphertext with tag, and wrapped keys by id.
 */
package com.synonix.app.ui

data class SecureTextEnvelope(
    val nonce: ByteArray,
    val ciphertext: ByteArray,
    val keys: Map<String, ByteArray>
)
