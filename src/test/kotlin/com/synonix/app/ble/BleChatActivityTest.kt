/*
 * Plays a BLE central against BleChatActivity's GATT server and checks the hello, confirm, text,
 * ack and failure paths. The test sends a hello carrying its P-256 public key and a nonce, reads
 * the activity's hello, and derives an ECDH secret, a session hash and one HKDF key per direction.
 * After that, every frame is a JSON object sealed with AES-GCM under a sequence number. Frames in
 * both directions carry a 4-byte big-endian length prefix. The test writes them in 20-byte pieces,
 * and `notified` gathers the activity's notification slices until `next` takes one whole frame off
 * the front. `connect` runs before each test, and `handshake` must run before `seal` or `open`.
 */
package com.synonix.app.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import com.synonix.app.RadioGattServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** The test plays the iPhone: a central on the chat service, speaking the hello / sealed frame protocol. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RadioGattServer::class])
class BleChatActivityTest {
    /**
     * The remote device every simulated callback names as the connected peer.
     */
    private val iphone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
    /**
     * A fresh P-256 key pair for each test instance; JUnit builds a new instance per test method.
     */
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * A 65-byte uncompressed point: the 0x04 prefix, then X and Y as 32 bytes each.
     */
    private val ownKey = point(pair.public as ECPublicKey)
    /**
     * 32 random bytes sent in the hello; they feed both the HKDF salt and the session hash.
     */
    private val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
    private val notified = ByteArrayOutputStream()
    private lateinit var activity: BleChatActivity
    private lateinit var session: String
    private lateinit var sendKey: ByteArray
    private lateinit var receiveKey: ByteArray
    /**
     * The last sequence number `seal` used. It is incremented before use, so the first sealed
     * frame carries 1, and it must go back to 0 when a new session starts.
     */
    private var seq = 0L

    @Before
    fun connect() {
        // Permissions and the enabled adapter are set before the activity is built at the
        // `buildActivity` call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Each slice is appended in arrival order and reported as sent at once. The lambda reads
        // `activity` only when a notification occurs, which is after it is assigned.
        RadioGattServer.notified = { _, slice ->
            notified.write(slice)
            activity.callback.onNotificationSent(iphone, BluetoothGatt.GATT_SUCCESS)
        }
        activity = Robolectric.buildActivity(BleChatActivity::class.java).setup().get()
        // Reports the service as added, then the connection, in that order, and drains the main
        // looper so any posted work runs before the test starts.
        activity.callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, activity.server.getService(activity.service))
        activity.callback.onConnectionStateChange(iphone, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
    }

    @Test
    fun helloCodeConfirmAndTextsBothWays() {
        handshake()
        // The pairing code is the first 12 hex characters of the session in groups of 4. For
        // example, a session starting "a1b2c3d4e5f6" shows "a1b2 c3d4 e5f6".
        assertEquals("${session.substring(0, 4)} ${session.substring(4, 8)} ${session.substring(8, 12)}", activity.code.text.toString())
        activity.confirm.performClick()
        idle()
        // Pressing confirm makes the activity notify a sealed confirm frame, which `open` decrypts
        // with the android-to-ios key.
        val confirm = open(next())
        assertEquals("confirm", confirm.getString("kind"))
        assertEquals(session, confirm.getString("session"))
        // Send becomes enabled only once both sides have confirmed the same session.
        write(seal(JSONObject().put("kind", "confirm").put("session", session)))
        assertTrue(activity.send.isEnabled)

        val id = UUID.randomUUID().toString()
        // A text from the test must be acknowledged with an ack frame carrying the same id, and
        // then appear as a row.
        write(seal(JSONObject().put("kind", "text").put("id", id).put("text", "来自 iPhone")))
        val ack = open(next())
        assertEquals("ack" to id, ack.getString("kind") to ack.getString("id"))
        assertEquals("iPhone：\n来自 iPhone", rows().last())

        activity.input.setText("来自 Android")
        activity.send.performClick()
        idle()
        val text = open(next())
        assertEquals("来自 Android", text.getString("text"))
        // Acknowledging the activity's text appends the received line ("对端已接收") to its row.
        write(seal(JSONObject().put("kind", "ack").put("id", text.getString("id"))))
        assertEquals("我：\n来自 Android\n对端已接收", rows().last())
    }

    @Test
    fun aReconnectAfterBothConfirmedShowsTheNewCodeAndConfirmAgain() {
        handshake()
        activity.confirm.performClick()
        write(seal(JSONObject().put("kind", "confirm").put("session", session)))
        assertEquals(View.GONE, activity.confirm.visibility)
        // A disconnect and reconnect makes the activity expect a new hello.
        activity.callback.onConnectionStateChange(iphone, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        activity.callback.onConnectionStateChange(iphone, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Old notifications are discarded and `seq` restarts, because the new handshake derives
        // new keys and a new session.
        idle(); notified.reset(); seq = 0
        handshake()
        assertEquals("${session.substring(0, 4)} ${session.substring(4, 8)} ${session.substring(8, 12)}", activity.code.text.toString())
        // After the new handshake, the code and the confirm button are shown again, even though
        // the earlier session was fully confirmed.
        assertEquals(View.VISIBLE to View.VISIBLE, activity.code.visibility to activity.confirm.visibility)
        assertTrue(activity.confirm.isEnabled)
    }

    @Test
    fun replayedOrTamperedFramesAreDroppedAndTheLinkCut() {
        handshake()
        val confirm = seal(JSONObject().put("kind", "confirm").put("session", session))
        write(confirm)
        // The second write repeats sequence number 1, so the activity reports a duplicate or
        // expired packet.
        write(confirm)
        assertEquals("协议/认证失败：重复或过期数据包", activity.status.text.toString())

        val tampered = seal(JSONObject().put("kind", "text").put("id", UUID.randomUUID().toString()).put("text", "x"))
        // The last byte of the box lies in the 16-byte GCM tag, so changing it makes
        // authentication fail.
        val box = Base64.getDecoder().decode(tampered.getString("box")).also { it[it.size - 1] = (it.last() + 1).toByte() }
        write(tampered.put("box", Base64.getEncoder().encodeToString(box)))
        assertTrue(activity.status.text.startsWith("协议/认证失败"))
        // The shadow server records that the activity cancelled the connection to the iPhone.
        assertTrue(Shadow.extract<RadioGattServer>(activity.server).isConnectionCancelled(iphone))
        // No row from the iPhone exists, so the tampered text was never shown.
        assertFalse(rows().any { it.startsWith("iPhone") })
    }

    private fun handshake() {
        // The hello is sent unsealed, in protocol version 2, with the key and nonce in Base64.
        write(JSONObject().put("v", 2).put("kind", "hello").put("key", b64(ownKey)).put("nonce", b64(nonce)))
        val hello = next()
        assertEquals("hello", hello.getString("kind"))
        val peerKey = Base64.getDecoder().decode(hello.getString("key"))
        val peerNonce = Base64.getDecoder().decode(hello.getString("nonce"))
        val params = (pair.public as ECPublicKey).params
        // Rebuilds the peer's key from its 65-byte point: bytes 1–32 are X and bytes 33–64 are Y,
        // on the same curve as the test's own key.
        val public = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(
            BigInteger(1, peerKey.copyOfRange(1, 33)), BigInteger(1, peerKey.copyOfRange(33, 65))), params))
        val secret = KeyAgreement.getInstance("ECDH").run { init(pair.private); doPhase(public, true); generateSecret() }
        // The salt hashes the test's nonce before the peer's nonce, so the activity must
        // concatenate in the same order for the keys to match.
        val salt = sha256(nonce + peerNonce)
        // The session is SHA-256 over both keys and both nonces, test side first, written as 64
        // lowercase hex characters.
        session = sha256(ownKey + peerKey + nonce + peerNonce).joinToString("") { "%02x".format(it) }
        // Each direction gets its own key from a different label, so a frame sealed for one
        // direction cannot be opened as the other.
        sendKey = hkdf(secret, salt, "SynoNix BLE v2|ios-to-android")
        receiveKey = hkdf(secret, salt, "SynoNix BLE v2|android-to-ios")
    }

    private fun seal(content: JSONObject): JSONObject {
        // The 12-byte IV is four zero bytes followed by `seq` as a big-endian long. For seq 1 this
        // is eleven zero bytes and then 0x01.
        val iv = ByteBuffer.allocate(12).putInt(0).putLong(++seq).array()
        // The AAD binds the session, the sender side and the sequence number. A frame replayed
        // under another seq, session or direction therefore fails its tag check.
        val box = gcm(Cipher.ENCRYPT_MODE, sendKey, iv, "$session|ios|$seq", content.toString().toByteArray())
        // The box is the IV followed by the ciphertext and tag. `seq` is also sent in the clear so
        // the receiver can rebuild the AAD.
        return JSONObject().put("kind", "sealed").put("seq", seq).put("box", b64(iv + box))
    }

    private fun open(frame: JSONObject): JSONObject {
        val box = Base64.getDecoder().decode(frame.getString("box"))
        // Splits off the 12-byte IV, and checks the activity's frames against an "android" AAD
        // built from their own `seq`. A wrong tag makes `doFinal` throw.
        val plain = gcm(Cipher.DECRYPT_MODE, receiveKey, box.copyOf(12), "$session|android|${frame.getLong("seq")}", box.copyOfRange(12, box.size))
        return JSONObject(String(plain))
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: String, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad.toByteArray())
            doFinal(data)
        }

    /** Writes one frame to rx in 20-byte pieces, as the iPhone does. */
    private fun write(message: JSONObject) {
        val data = message.toString().toByteArray()
        // For example, a 45-byte JSON body becomes a 49-byte frame, written as pieces of 20, 20
        // and 9 bytes.
        val frame = ByteBuffer.allocate(data.size + 4).putInt(data.size).put(data).array()
        val rx = activity.server.getService(activity.service).getCharacteristic(activity.rx)
        // Each piece is a plain write with a response requested, at offset 0; the piece index is
        // passed as the request id.
        frame.toList().chunked(20).forEachIndexed { index, part ->
            activity.callback.onCharacteristicWriteRequest(iphone, index, rx, false, true, 0, part.toByteArray())
        }
        idle()
    }

    /** The next whole frame the activity notified. */
    private fun next(): JSONObject {
        // Drains the looper first so all pending notifications have reached `notified`.
        idle()
        val bytes = notified.toByteArray()
        val length = ByteBuffer.wrap(bytes).int
        notified.reset()
        // Keeps any bytes after this frame, so the next call starts at the following length
        // prefix.
        notified.write(bytes, length + 4, bytes.size - length - 4)
        return JSONObject(String(bytes, 4, length))
    }

    private fun rows() = (0 until activity.rows.childCount).map { (activity.rows.getChildAt(it) as android.widget.TextView).text.toString() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun b64(data: ByteArray) = Base64.getEncoder().encodeToString(data)
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)
    private fun point(key: ECPublicKey) = byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)
    /**
     * `toByteArray` can return 33 bytes with a leading sign byte, or fewer than 32. Taking the
     * last 32 and left-padding with zeros gives exactly 32; a 31-byte value, for example, gains
     * one zero byte.
     */
    private fun fixed(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /**
     * An HKDF extract with the salt, then a single expand block with the label and counter 1,
     * giving a 32-byte key.
     */
    private fun hkdf(secret: ByteArray, salt: ByteArray, label: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(secret), "HmacSHA256"))
        return mac.doFinal(label.toByteArray() + byteArrayOf(1))
    }
}
