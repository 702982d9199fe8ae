/*
 * Holds the outcome of one inbound handshake message: an optional reply, whether this message
 * established the session, and the optional authenticated key and token.
 */
package com.alritix.android.noise

/**
 * Result of processing an inbound Noise handshake message.
 */
data class NoiseHandshakeProcessingResult(
    val response: ByteArray?,
    val establishedNow: Boolean,
    val authenticatedRemoteStaticKey: ByteArray? = null,
    val authenticatedSessionToken: ByteArray? = null
) {
    /**
     * Hashes array contents rather than references, with a null array adding 0 before the next 31
     * multiply.
     */
    override fun hashCode(): Int {
        var result = response?.contentHashCode() ?: 0
        result = 31 * result + establishedNow.hashCode()
        result = 31 * result + (authenticatedRemoteStaticKey?.contentHashCode() ?: 0)
        result = 31 * result + (authenticatedSessionToken?.contentHashCode() ?: 0)
        return result
    }
}
