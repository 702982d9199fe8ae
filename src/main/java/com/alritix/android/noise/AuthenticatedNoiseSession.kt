/*
 * Stores a remote static key and a session token as private byte copies. Each getter returns a new
 * copy, so callers cannot alter the stored bytes. Equality and hashing compare array contents.
 */
package com.alritix.android.noise

/**
 * Cryptographic session metadata derived from the Noise handshake.
 */
class AuthenticatedNoiseSession(
    remoteStaticKey: ByteArray,
    sessionToken: ByteArray
) {
    /**
     * Copying here keeps later changes to the caller's arrays out of this session.
     */
    private val remoteStaticKeyBytes: ByteArray = remoteStaticKey.copyOf()
    private val sessionTokenBytes: ByteArray = sessionToken.copyOf()

    fun getRemoteStaticKey(): ByteArray = remoteStaticKeyBytes.copyOf()

    fun getSessionToken(): ByteArray = sessionTokenBytes.copyOf()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthenticatedNoiseSession) return false
        return remoteStaticKeyBytes.contentEquals(other.remoteStaticKeyBytes) &&
            sessionTokenBytes.contentEquals(other.sessionTokenBytes)
    }

    override fun hashCode(): Int {
        // The key's content hash is multiplied by 31 before the token's hash is added, so the two
        // arrays are weighted differently.
        return remoteStaticKeyBytes.contentHashCode() * 31 + sessionTokenBytes.contentHashCode()
    }
}
