package com.alritix.android.noise

/**
 * Decrypted plaintext together with the authenticated session it belongs to.
 */
data class NoiseDecryptionResult(
    val plaintext: ByteArray,
    val authenticatedSession: AuthenticatedNoiseSession
) {
    /**
     * Hashes array contents, so plaintexts with equal bytes hash alike.
     */
    override fun hashCode(): Int {
        return plaintext.contentHashCode() * 31 + authenticatedSession.hashCode()
    }
}
