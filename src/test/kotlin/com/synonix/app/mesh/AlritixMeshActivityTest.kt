/*
 * Builds a three-node Bluetooth mesh: the activity's engine A serves the mesh characteristic, a
 * second engine B connects to it as a central, and the test acts as node C. Shadow hooks carry
 * every GATT write and notification through a main-looper handler. B's writes reach A's server
 * callback as coming from deviceB, A's notifications to B become characteristic changes on B's
 * GATT, and anything else A notifies is decoded into `toC`. Setup must install the hooks before B
 * starts, build the activity and save its nickname, and install the connection interceptor before
 * the scan result. C subscribes last. The tests cover announcements, relaying, Noise private chat,
 * file transfer, a failed decrypt and signature checks on unannounced or forged senders.
 */
package com.synonix.app.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.synonix.app.ComposeDriver
import com.synonix.app.RadioGatt
import com.synonix.app.RadioGattServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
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

/**
 * The activity's engine (A) serves the mesh characteristic. A second engine (B) connects to it as a
 * central, and the test plays a third node (C), also subscribed to A, through the packet protocol.
 * GATT writes and notifications cross on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RadioGattServer::class, RadioGatt::class])
class AlritixMeshActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bluetooth = BluetoothAdapter.getDefaultAdapter()
    /**
     * Every delivery is posted here, so nothing crosses until the looper is drained, for example
     * by `ui.waitForIdle`.
     */
    private val air = Handler(Looper.getMainLooper())
    private val deviceA = bluetooth.getRemoteDevice("0A:00:00:00:00:0A")
    private val deviceB = bluetooth.getRemoteDevice("0B:00:00:00:00:0B")
    private val deviceC = bluetooth.getRemoteDevice("0C:00:00:00:00:0C")
    private lateinit var peer: AlritixMeshEngine
    private lateinit var serverA: BluetoothGattServer
    private lateinit var gattB: BluetoothGatt
    private lateinit var ui: ComposeDriver

    /** What A notified to C, as packets. */
    private val toC = mutableListOf<MeshPacket>()
    /**
     * C's Ed25519 signing key, used for every packet `fromC` builds.
     */
    private val signing = Ed25519PrivateKeyParameters(SecureRandom())
    private val noiseKey = X25519PrivateKeyParameters(SecureRandom()).generatePublicKey().encoded
    /**
     * C's peer id is derived from its X25519 public key, which it also announces.
     */
    private val idC = AlritixProtocol.peerId(noiseKey)

    @Before
    fun meshOfThree() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        shadowOf(bluetooth).setEnabled(true)
        // Drops servers left by earlier tests, so `servers.last()` after the activity is built is
        // A's server.
        RadioGattServer.servers.clear()
        // Whatever B's GATT client writes reaches A as a write from deviceB.
        RadioGatt.written = { _, bytes -> air.post { writeToA(deviceB, bytes) } }
        RadioGattServer.notified = { device, bytes ->
            air.post {
                if (device.address == deviceB.address) {
                    shadowOf(gattB).gattCallback.onCharacteristicChanged(gattB, characteristic(gattB), bytes)
                } else {
                    // Slices that do not decode into a packet are not added to `toC`.
                    AlritixProtocol.decode(bytes)?.let(toC::add)
                }
            }
        }
        // B's context returns itself as the application context and prefixes preference names with
        // "peer_", so B's stored settings stay apart from A's inside the same test application.
        val peerContext = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("peer_$name", mode)
        }
        peer = AlritixMeshEngine(peerContext)
        peer.setNickname("Bob")
        peer.start()
        // B's `start` registered exactly one scan callback; the test drives it by hand later.
        val scanB = shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.single()

        val activity = Robolectric.buildActivity(AlritixMeshActivity::class.java).setup().get()
        ui = ComposeDriver(activity)
        ui.waitForIdle()
        serverA = RadioGattServer.servers.last()
        val callbackA = Shadow.extract<RadioGattServer>(serverA).gattServerCallback
        // A's nickname is set to "Ann" through the nickname field and saved, before any peer
        // connects.
        ui.onNodeWithText("昵称").performTextReplacement("Ann")
        ui.onNodeWithText("保存").performClick()

        // When B connects to deviceA, the test keeps its GATT and offers the mesh service for
        // discovery. It then posts, in order: A sees B connect, B subscribes on A, and B's GATT
        // connects.
        shadowOf(deviceA).setGattConnectionInterceptor { gatt ->
            gattB = gatt
            shadowOf(gatt).addDiscoverableService(meshService())
            air.post {
                callbackA.onConnectionStateChange(deviceB, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
                subscribe(deviceB)
                gatt.connect()
            }
        }
        // A scan result for deviceA at -40 dBm makes B connect.
        scanB.onScanResult(0, ScanResult(deviceA, null, -40, 0))
        ui.waitForIdle()
        // C subscribes only after B, so from here A's notifications to C fill `toC`.
        subscribe(deviceC)
        ui.waitForIdle()
        ui.onNodeWithText("Bob").assertIsDisplayed()
        // Both sides must now see each other by nickname.
        assertEquals(listOf("Ann"), peer.state.value.peers.map { it.nickname })
    }

    @Test
    fun nicknameIsAnnouncedToPeers() {
        ui.onNodeWithText("昵称").performTextReplacement("Robin")
        ui.onNodeWithText("保存").performClick()
        ui.waitForIdle()
        // The most recent announcement A sent to C must carry the new nickname, and B must have
        // taken it up.
        val announce = AlritixProtocol.decodeAnnouncement(toC.last { it.type == TYPE_ANNOUNCE }.payload)!!
        assertEquals("Robin", announce.nickname)
        assertEquals("Robin", peer.state.value.peers.single().nickname)
    }

    @Test
    fun publicMessageReachesThePeerAndIsRelayedOnce() {
        assertTrue(peer.sendMessage("大家好"))
        ui.waitForIdle()
        ui.onNodeWithText("大家好").assertIsDisplayed()
        val relayed = toC.filter { it.type == TYPE_MESSAGE }
        // B's message reached A, which shows it and forwards it to C exactly once, with a TTL of
        // 6.
        assertEquals(listOf(6), relayed.map { it.ttl })
        // The same packet comes back to A through C: it is neither shown nor relayed again.
        toC.clear()
        // The same packet is written back to A from C, split into transport frames as on the air.
        AlritixProtocol.framesForTransport(relayed.single()).forEach { writeToA(deviceC, it) }
        ui.waitForIdle()
        assertEquals(emptyList<MeshPacket>(), toC.filter { it.type == TYPE_MESSAGE })
        // A did not forward the packet again, and shows the text only once.
        assertEquals(1, ui.onAllNodesWithText("大家好").fetchSemanticsNodes().size)
    }

    @Test
    fun privateMessageOpensANoiseSessionAndIsAcknowledged() {
        // Choosing Bob opens a private chat titled "🔒 Bob"; the message typed there must reach B
        // as Ann's private message, and A must show that it was delivered.
        ui.onNodeWithText("Bob").performClick()
        ui.waitForIdle()
        ui.onNodeWithText("🔒 Bob").assertIsDisplayed()
        ui.onNodeWithText("输入消息…").performTextInput("悄悄话")
        ui.onNodeWithText("发送").performClick()
        ui.waitForIdle()
        val received = peer.state.value.messages.single()
        assertEquals(listOf("Ann", "悄悄话", "true"), listOf(received.sender, received.text, received.privateMessage.toString()))
        ui.onNodeWithText("私聊消息已送达 Bob", substring = true).assertIsDisplayed()
    }

    @Test
    fun receivedPictureIsSavedAndShown() {
        // An 8×8 PNG to send as C's file.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // C announces itself first, so A knows its keys before the file arrives.
        fromC(TYPE_ANNOUNCE, AlritixProtocol.announcePayload("Cat", noiseKey, signing.generatePublicKey().encoded))
        // The file payload is made of TLV fields: the name as type 1, the size as a 4-byte value
        // as type 2, the MIME type as type 3, and the content as type 4.
        val file = tlv(1, "cat.png".toByteArray()) + tlv(2, ByteBuffer.allocate(4).putInt(png.size).array()) +
            tlv(3, "image/png".toByteArray()) + tlv(4, png)
        // The file is addressed to A's id, which is taken from A's first announcement seen by C.
        fromC(TYPE_FILE_TRANSFER, file, recipient = toC.first { it.type == TYPE_ANNOUNCE }.senderId)
        // Exactly one file must be saved, and it must hold the same PNG bytes.
        val saved = File(app.filesDir, "alritix_media").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png") && saved.readBytes().contentEquals(png))
        ui.onNodeWithText("Cat").performClick()
        ui.onNodeWithContentDescription("cat.png").assertIsDisplayed()
        ui.screenshot(File("target/screenshots/mesh-picture.png"))
    }

    @Test
    fun privateFrameThatFailsToOpenIsDroppedAndTheHandshakeRestarts() {
        fromC(TYPE_ANNOUNCE, AlritixProtocol.announcePayload("Cat", noiseKey, signing.generatePublicKey().encoded))
        val idA = idA()
        toC.clear()
        // 40 zero bytes addressed to A cannot open as a Noise message. A must drop them, say it is
        // setting up encryption with Cat, and send C one handshake packet with a 32-byte payload.
        fromC(TYPE_NOISE_ENCRYPTED, ByteArray(40), recipient = idA)
        ui.onNodeWithText("正在与 Cat 建立加密私聊", substring = true).assertIsDisplayed()
        val hello = toC.single { it.type == TYPE_NOISE_HANDSHAKE }
        assertTrue(hello.recipientId!!.contentEquals(idC) && hello.payload.size == 32)
        ui.onNodeWithText("Cat").performClick()
        // Only the chip is named Cat: no private message row from Cat was added.
        assertEquals(1, ui.onAllNodesWithText("Cat").fetchSemanticsNodes().size)
    }

    @Test
    fun unknownSendersMessageWaitsForItsAnnounceAndAForgedOneIsRejected() {
        // A broadcast message from C before C has announced itself is held back rather than shown.
        fromC(TYPE_MESSAGE, "先到的消息".toByteArray(), recipient = BROADCAST_ID)
        assertEquals(0, ui.onAllNodesWithText("先到的消息").fetchSemanticsNodes().size)
        fromC(TYPE_ANNOUNCE, AlritixProtocol.announcePayload("Cat", noiseKey, signing.generatePublicKey().encoded))
        // Once C's announcement arrives, the held message is shown.
        ui.onNodeWithText("先到的消息").assertIsDisplayed()
        toC.clear()
        // The same kind of message with a broken signature is neither shown nor forwarded to C.
        fromC(TYPE_MESSAGE, "伪造".toByteArray(), recipient = BROADCAST_ID, forge = true)
        assertEquals(0, ui.onAllNodesWithText("伪造").fetchSemanticsNodes().size)
        assertEquals(emptyList<MeshPacket>(), toC)
    }

    /**
     * A's peer id, read from the first announcement A sent to C.
     */
    private fun idA() = toC.first { it.type == TYPE_ANNOUNCE }.senderId

    /** C sends a packet signed with its key (or with a broken signature) to A. */
    private fun fromC(type: Int, payload: ByteArray, recipient: ByteArray? = null, forge: Boolean = false) {
        val packet = MeshPacket(type = type, senderId = idC, recipientId = recipient, payload = payload)
        val data = AlritixProtocol.signingBytes(packet)!!
        val signature = Ed25519Signer().run { init(true, signing); update(data, 0, data.size); generateSignature() }
        // Changing one signature byte is enough to make verification fail.
        if (forge) signature[0] = (signature[0] + 1).toByte()
        // The signed packet is split into transport frames, and each frame is written to A as from
        // deviceC.
        AlritixProtocol.framesForTransport(packet.copy(signature = signature)).forEach { writeToA(deviceC, it) }
        ui.waitForIdle()
    }

    private fun tlv(type: Int, value: ByteArray): ByteArray {
        // Type 4 carries a 4-byte length; every other type carries a 2-byte length.
        val length = if (type == 4) ByteBuffer.allocate(4).putInt(value.size) else ByteBuffer.allocate(2).putShort(value.size.toShort())
        return byteArrayOf(type.toByte()) + length.array() + value
    }

    private fun subscribe(device: BluetoothDevice) {
        // Subscribing writes the enable-notification value to the mesh descriptor through A's
        // server callback.
        val descriptor = characteristic(null).getDescriptor(AlritixMeshEngine.DESCRIPTOR_UUID)
        Shadow.extract<RadioGattServer>(serverA).gattServerCallback.onDescriptorWriteRequest(
            device, 0, descriptor, false, false, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        )
    }

    private fun writeToA(device: BluetoothDevice, bytes: ByteArray) {
        Shadow.extract<RadioGattServer>(serverA).gattServerCallback.onCharacteristicWriteRequest(
            device, 0, characteristic(null), false, false, 0, bytes
        )
    }

    private fun characteristic(gatt: BluetoothGatt?): BluetoothGattCharacteristic =
        (gatt?.getService(AlritixMeshEngine.SERVICE_UUID) ?: meshService()).getCharacteristic(AlritixMeshEngine.CHARACTERISTIC_UUID)

    /**
     * The mesh service with the engine's service, characteristic and descriptor UUIDs. The same
     * layout is offered to B for discovery and used when calling A's callbacks.
     */
    private fun meshService() = BluetoothGattService(AlritixMeshEngine.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(AlritixMeshEngine.CHARACTERISTIC_UUID, 0x1E, 0x11).apply {
            addDescriptor(BluetoothGattDescriptor(AlritixMeshEngine.DESCRIPTOR_UUID, 0x11))
        })
    }
}
