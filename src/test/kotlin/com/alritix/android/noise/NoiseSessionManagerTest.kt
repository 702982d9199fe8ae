/*
 * Checks NoiseSessionManager between two in-memory parties, each built from a fresh X25519 key
 * pair. The first test runs crossing handshakes to one shared session, then shows that random
 * bytes fail to decrypt and leave the session usable. The second test shows that a reply whose key
 * does not belong to the expected peer id is refused and reported.
 */
package com.alritix.android.noise

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NoiseSessionManagerTest {
    private class Side {
        val key = X25519PrivateKeyParameters(SecureRandom())
        val public: ByteArray = key.generatePublicKey().encoded
        /**
         * The id is the first 8 bytes of the key's SHA-256 as 16 lowercase hex digits; "%02x" on a
         * Byte always gives two digits, so a byte 0x0a gives "0a".
         */
        val id = MessageDigest.getInstance("SHA-256").digest(public).copyOf(8).joinToString("") { "%02x".format(it) }
        val manager = NoiseSessionManager(key.encoded, public, id)
    }

    @Test
    fun simultaneousHandshakesSettleOnOneSessionAndAForgedMessageDoesNotBreakIt() {
        // Sorting by id fixes which side has the lower id, since the assertions below depend on
        // it.
        val (low, high) = listOf(Side(), Side()).sortedBy { it.id }
        val fromLow = low.manager.initiateHandshake(high.id)!!
        val fromHigh = high.manager.initiateHandshake(low.id)!!
        // The lower id keeps its own handshake; the higher one answers it.
        assertEquals(null, low.manager.processHandshakeMessageWithResult(high.id, fromHigh).response)
        // The higher side drops its own handshake and answers the lower side's first message with
        // the second message of the exchange.
        val second = high.manager.processHandshakeMessageWithResult(low.id, fromLow).response!!
        val third = low.manager.processHandshakeMessageWithResult(high.id, second)
        val last = high.manager.processHandshakeMessageWithResult(low.id, third.response!!)
        assertTrue(third.establishedNow && last.establishedNow)
        assertArrayEquals(high.public, third.authenticatedRemoteStaticKey)
        assertArrayEquals(third.authenticatedSessionToken, last.authenticatedSessionToken)

        val forged = ByteArray(24).also(SecureRandom()::nextBytes)
        assertTrue(runCatching { high.manager.decrypt(forged, low.id) }.isFailure)
        val next = low.manager.encrypt("b".toByteArray(), high.id)
        assertEquals("b", String(high.manager.decrypt(next, low.id)))
    }

    @Test
    fun aStaticKeyThatIsNotThePeersIsRefused() {
        val (a, b) = Side() to Side()
        val failed = mutableListOf<String>()
        a.manager.setOnSessionFailed { peer, _ -> failed += peer }
        // A well-formed 16-hex-digit id that is not b's, so the key b sends back cannot match it.
        val first = a.manager.initiateHandshake("0011223344556677")!!
        val second = b.manager.processHandshakeMessageWithResult(a.id, first).response!!
        assertTrue(runCatching { a.manager.processHandshakeMessageWithResult("0011223344556677", second) }.isFailure)
        // The failure callback fires exactly once, with the id that a dialled.
        assertEquals(listOf("0011223344556677"), failed)
        assertTrue(!a.manager.hasEstablishedSession("0011223344556677"))
    }
}
