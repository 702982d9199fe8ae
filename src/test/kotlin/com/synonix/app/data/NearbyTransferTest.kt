/*
 * Starts two NearbyTransfer instances on the loopback address with mirrored keys. Each side finds
 * the other through a lambda that reads the other's listening port. A text and then a 70,000-byte
 * file go one way, then the other, and the test waits each time until the sender sees its own
 * message acknowledged. Then it checks that the receiver holds identical file bytes and the text.
 */
package com.synonix.app.data

import android.net.Uri
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NearbyTransferTest {
    @Test
    fun aTextAndAFileCrossEachWayAndAreAcknowledged() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val loopback = InetAddress.getLoopbackAddress()
        // Two distinct 32-byte keys. Each instance gets its own copies, with the send and receive
        // roles swapped.
        val hostToJoin = ByteArray(32) { 1 }; val joinToHost = ByteArray(32) { 2 }
        // `lateinit`, because each constructor's port lambda names the other instance, which is
        // assigned afterwards; the lambda is only called once both exist.
        lateinit var phone: NearbyTransfer
        lateinit var other: NearbyTransfer
        // The keys the intercom handshake hands on: each side's send key is the other's receive key.
        phone = NearbyTransfer(app, "kate", LocalPeerKeys(loopback, "session", hostToJoin.copyOf(), joinToHost.copyOf()), 0) { other.listeningPort }
        other = NearbyTransfer(app, "liam", LocalPeerKeys(loopback, "session", joinToHost.copyOf(), hostToJoin.copyOf()), 0) { phone.listeningPort }
        try {
            phone.start(); other.start()
            // Polls every 20 ms until both servers report a bound port; `withTimeout` fails the
            // test after 10 seconds.
            withTimeout(10_000) { while (phone.listeningPort == 0 || other.listeningPort == 0) delay(20) }
            for ((from, to) in listOf(phone to other, other to phone)) {
                // A repeating byte pattern that wraps every 256 bytes, long enough to span many
                // chunks.
                val content = ByteArray(70_000) { it.toByte() }
                // The file name includes the sender's hash code, so each direction writes its own
                // source file.
                val source = File(app.cacheDir, "offline-${from.hashCode()}.bin").apply { writeBytes(content) }
                from.sendText("你好 ${from.hashCode()}")
                // `file == null` singles out the acknowledged text, so the file send starts only
                // after the text round trip finishes.
                withTimeout(10_000) { while (from.state.value.messages.none { it.mine && it.acked && it.file == null }) delay(20) }
                from.sendFile(Uri.fromFile(source), original = true)
                withTimeout(10_000) { while (from.state.value.messages.none { it.mine && it.acked && it.file != null }) delay(20) }
                // `!it.mine` matters in the second pass: the receiver there also holds its own
                // earlier file, which `single` would otherwise count.
                val received = to.state.value.messages.single { !it.mine && it.file != null }.file!!
                // The received record is materialized back to a file, whose bytes must equal the
                // sent content.
                assertArrayEquals(content, SecureFile.materialize(app, received).first.readBytes())
                check(to.state.value.messages.any { !it.mine && it.text == "你好 ${from.hashCode()}" })
            }
        } finally { phone.close(); other.close() }
    }
}
