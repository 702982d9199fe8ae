/*
 * Runs a Bluetooth LE mesh chat node: it advertises a GATT service and serves it, and it also
 * scans for other nodes and connects to them as a client, so encoded packets move over both kinds
 * of link. Incoming bytes go through receive and receivePacket. These check Ed25519 signatures
 * against keys learned from Announce packets, drop duplicates by packet id, hand private traffic
 * to the Noise session manager, and relay accepted packets that still have TTL to the other links.
 * Outgoing text is signed, Noise-encrypted when private, cut into fragments by AlritixProtocol
 * when large, and written to the open links. All UI-visible state sits in one StateFlow that is
 * replaced by copy, and chat history is kept in shared preferences. Nothing can be sent until
 * start has opened links, and stop tears them down again.
 */
package com.synonix.app.mesh

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.alritix.android.noise.NoiseSessionManager
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes two lower-case hex digits per byte, so bytes 0x0A and 0xFF give "0aff". An 8-byte peer id
 * becomes the 16-character key that the peer maps use.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Reverses toHex for peer ids only: a 16-character string yields its 8 bytes for use as a
 * recipient id. Any other length yields a zero-filled 8-byte array instead of an error.
 */
private fun String.hexToBytes(): ByteArray {
    if (length != 16) return ByteArray(8)
    return ByteArray(8) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

class AlritixMeshEngine(context: Context) {
    /**
     * Holds a signed packet that arrived before its sender's signing key was known. It keeps the
     * link address the packet came in on, so the packet can be relayed to the other links once
     * accepted, and receivedAt drives the 30-second expiry in queuePendingMessage.
     */
    private data class PendingMessage(
        val packet: MeshPacket,
        val ingressAddress: String,
        val receivedAt: Long = System.currentTimeMillis()
    )

    /**
     * Holds the reassembly state for one fragmented packet, keyed in incomingFragments by
     * "senderHex:fragmentId". parts maps each fragment index to its data, and createdAt lets stale
     * sets be dropped after 30 seconds.
     */
    private data class FragmentSet(
        val senderId: String,
        val originalType: Int,
        val total: Int,
        val createdAt: Long = System.currentTimeMillis(),
        val parts: MutableMap<Int, ByteArray> = LinkedHashMap()
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("synonix_alritix_mesh", Context.MODE_PRIVATE)
    private val manager = appContext.getSystemService(BluetoothManager::class.java)
    private val adapter: BluetoothAdapter? get() = manager?.adapter
    /**
     * Created or restored from prefs once per engine. Its peerId is the sender id on every
     * outgoing packet, and the same Noise key pair is handed to noiseSessions below.
     */
    private val identity = MeshIdentity.loadOrCreate(prefs)
    /**
     * The session manager is keyed by hex peer ids, the same form used in peerNicknames, and it
     * reports completed and failed handshakes through the callbacks set in init.
     */
    private val noiseSessions = NoiseSessionManager(
        identity.noisePrivateKey,
        identity.noisePublicKey,
        identity.peerId.toHex()
    )
    /**
     * Property initializers run in declaration order, so this must stay below prefs and adapter:
     * resolveInitialNickname reads both of them, and loadMessages reads prefs.
     */
    private val _state = MutableStateFlow(
        MeshUiState(nickname = resolveInitialNickname(), messages = loadMessages())
    )
    /**
     * This is the only state the UI sees. Each change replaces the whole MeshUiState through copy
     * instead of changing it in place.
     */
    val state = _state.asStateFlow()

    /**
     * Links where this device is the GATT client, keyed by the remote address. An entry exists
     * only after services were discovered and the characteristic was found.
     */
    private val clients = ConcurrentHashMap<String, ClientLink>()
    /**
     * Remote devices connected to this device's GATT server that turned on notifications or
     * indications. They receive frames as notifications.
     */
    private val subscribed = ConcurrentHashMap.newKeySet<BluetoothDevice>()
    /**
     * Maps a hex peer id to its announced nickname. beginPrivateChat and sendPrivateMessage treat
     * an entry here as meaning the peer is nearby, and the stale sweep removes entries.
     */
    private val peerNicknames = ConcurrentHashMap<String, String>()
    /**
     * Holds Ed25519 public keys taken from verified Announce packets. Messages and private
     * messages from a sender with no entry here are queued, and files from such a sender are
     * dropped.
     */
    private val peerSigningKeys = ConcurrentHashMap<String, ByteArray>()
    /**
     * Holds, per sender, the packets waiting for that sender's Announce. There are at most 20 per
     * sender, and entries older than 30 seconds are purged on each insert.
     */
    private val pendingMessages = ConcurrentHashMap<String, MutableList<PendingMessage>>()
    /**
     * Holds, per peer, plain texts waiting for a Noise session. The list is capped at 10 with the
     * oldest dropped, and flushPrivateMessages sends it once the session is established.
     */
    private val pendingPrivateOutgoing = ConcurrentHashMap<String, MutableList<String>>()
    /**
     * Fragment sets still being assembled. Entries older than 30 seconds are purged whenever any
     * fragment arrives.
     */
    private val incomingFragments = ConcurrentHashMap<String, FragmentSet>()
    /**
     * Addresses with a connectGatt in flight. This set blocks duplicate connects from repeated
     * scan results until the link is registered in clients, fails or times out.
     */
    private val connecting = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keeps one pending 8-second timeout per connecting address, so the timeout can be cancelled
     * when any connection-state change arrives.
     */
    private val connectionTimeouts = ConcurrentHashMap<String, Runnable>()
    /**
     * Records when the last verified Announce arrived for each hex peer id. No other packet type
     * updates this time.
     */
    private val peerLastSeen = ConcurrentHashMap<String, Long>()
    /**
     * This main-looper handler runs the stale-peer sweep and the connection timeouts. These share
     * the maps above with BLE callbacks, which Android delivers on Binder threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Ids of packets already handled; access is guarded by synchronized(seen).
    private val seen = SeenMessageSet()
    /**
     * Runs every 10 seconds while started and forgets peers whose last Announce is more than 30
     * seconds old. Example: a peer last heard at t=0 survives the sweep at t=30 s, because the
     * cutoff is 0 and the check is strictly older. It is removed at t=40 s.
     */
    private val stalePeerSweep = object : Runnable {
        override fun run() {
            if (!started) return
            val cutoff = System.currentTimeMillis() - 30_000
            // filterValues builds a separate map, so removing entries in the loop below does not
            // disturb the iteration.
            val stale = peerLastSeen.filterValues { it < cutoff }.keys
            stale.forEach {
                peerLastSeen.remove(it)
                peerNicknames.remove(it)
                peerSigningKeys.remove(it)
            }
            if (stale.isNotEmpty()) refreshPeerState()
            // Peers are kept only while they announce, so this side re-announces on each sweep.
            sendAnnouncement()
            // Re-posts itself. stop removes it from the handler, and any run that still starts
            // after stop returns early.
            handler.postDelayed(this, 10_000)
        }
    }

    private var server: BluetoothGattServer? = null
    private var serverCharacteristic: BluetoothGattCharacteristic? = null
    private var advertiserCallback: AdvertiseCallback? = null
    private var scanCallback: ScanCallback? = null
    /**
     * Marked volatile because it is written on the caller's thread and read from BLE callbacks and
     * handler callbacks.
     */
    @Volatile private var started = false

    /**
     * These callbacks do the same work as the establishedNow branch of processNoiseHandshake: they
     * refresh the encrypted flags in the peer list, report the result, and on success send the
     * queued private texts.
     */
    init {
        noiseSessions.setOnSessionEstablished { peerId, _ ->
            refreshPeerState()
            val name = peerNicknames[peerId] ?: "附近用户"
            updateStatus("与 $name 的加密私聊已连接")
            flushPrivateMessages(peerId)
        }
        noiseSessions.setOnSessionFailed { peerId, _ ->
            val name = peerNicknames[peerId] ?: "附近用户"
            updateStatus("与 $name 的加密连接失败，请重试")
            refreshPeerState()
        }
    }

    /**
     * From Android 12 (API 31), BLE needs the scan, connect and advertise runtime permissions.
     * Older releases need fine location for scanning.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Returns true only when every permission for this API level is granted. start refuses to run
     * otherwise.
     */
    fun hasPermissions(): Boolean =
        requiredPermissions().all { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    fun permissionDenied() = updateStatus("未授予附近设备权限")

    /**
     * Trims the input, keeps at most 15 characters and falls back to "SynoNix" when blank, so "
     * Fox  " becomes "Fox". The name is saved as a custom name so later launches use it, and a
     * running engine announces it at once.
     */
    fun setNickname(value: String) {
        val clean = value.trim().take(15).ifBlank { "SynoNix" }
        prefs.edit()
            .putString("name_source", "custom")
            .putString("custom_name", clean)
            .putString("nickname", clean)
            .apply()
        _state.value = _state.value.copy(nickname = clean)
        if (started) sendAnnouncement()
    }

    private fun resolveInitialNickname(): String {
        // Reading the adapter name can throw when the connect permission is missing, so any
        // failure counts as no name.
        val bluetoothName = runCatching { adapter?.name?.trim().orEmpty() }.getOrDefault("")
        val username = prefs.getString("username_cache", "").orEmpty().trim()
        val custom = prefs.getString("custom_name", "").orEmpty().trim()
        val source = prefs.getString("name_source", "bluetooth") ?: "bluetooth"
        // name_source picks which name is tried first, and the others follow in a fixed order.
        // Example: source "username" with a blank cached username and the Bluetooth name "Desk"
        // gives "Desk". "anonymous" makes a new random name each time an engine is created, and
        // every result is cut to 15 characters.
        val nickname = when (source) {
            "anonymous" -> "anon-${UUID.randomUUID().toString().replace("-", "").take(8).uppercase()}"
            "custom" -> listOf(custom, bluetoothName, username).firstOrNull { it.isNotBlank() }.orEmpty()
            "username" -> listOf(username, bluetoothName, custom).firstOrNull { it.isNotBlank() }.orEmpty()
            else -> listOf(bluetoothName, username, custom).firstOrNull { it.isNotBlank() }.orEmpty()
        }.take(15)
        return nickname.ifBlank { "SynoNix" }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (started) return
        if (!hasPermissions()) {
            updateStatus("需要蓝牙权限")
            return
        }
        val bluetooth = adapter
        if (bluetooth == null) {
            updateStatus("此设备不支持蓝牙")
            return
        }
        if (!bluetooth.isEnabled) {
            updateStatus("请先打开蓝牙")
            return
        }
        // Set before the server, advertiser and scanner start, because connect and the sweep do
        // nothing while started is false.
        started = true
        setupServer()
        startAdvertising()
        startScanning()
        _state.value = _state.value.copy(status = "正在寻找附近的 AlriTix", running = true)
        // Removing the sweep first makes sure only one sweep chain is scheduled.
        handler.removeCallbacks(stalePeerSweep)
        handler.postDelayed(stalePeerSweep, 10_000)
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        if (!started) return
        started = false
        runCatching { scanCallback?.let { adapter?.bluetoothLeScanner?.stopScan(it) } }
        runCatching { advertiserCallback?.let { adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) } }
        // Each client handle is both disconnected and closed, and errors from either call are
        // ignored.
        clients.values.forEach { runCatching { it.gatt.disconnect(); it.gatt.close() } }
        clients.clear()
        connecting.clear()
        connectionTimeouts.values.forEach { handler.removeCallbacks(it) }
        connectionTimeouts.clear()
        handler.removeCallbacks(stalePeerSweep)
        subscribed.forEach { device ->
            runCatching { server?.cancelConnection(device) }
        }
        subscribed.clear()
        runCatching { server?.close() }
        server = null
        // Recomputes the peer count, which is now 0. Its status text is replaced on the next line.
        updatePeers()
        _state.value = _state.value.copy(status = "近距离通讯已暂停", running = false)
    }

    /**
     * The peer must already have been announced. An established Noise session is reused; otherwise
     * a handshake starts and completes later.
     */
    fun beginPrivateChat(peerId: String) {
        if (!peerNicknames.containsKey(peerId)) {
            updateStatus("该联系人已离开附近网络")
            return
        }
        if (noiseSessions.hasEstablishedSession(peerId)) {
            updateStatus("与 ${peerNicknames[peerId] ?: "附近用户"} 的加密私聊已连接")
            return
        }
        initiateNoiseHandshake(peerId)
    }

    /**
     * Returns false for blank text, for text that is too long, or when no link accepted the
     * frames. Only a message that reached at least one link is added to the local history.
     */
    fun sendMessage(text: String, recipientPeerId: String? = null): Boolean {
        val body = text.trim()
        if (body.isEmpty()) return false
        // A recipient switches to the private path, which has its own 180-byte limit and its own
        // queue.
        recipientPeerId?.let { return sendPrivateMessage(body, it) }
        val encoded = body.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters, so 107 CJK characters at 3 bytes each make
        // 321 bytes and are refused. At 320 bytes the packet encodes to 14+8+8+320+64 = 414 bytes,
        // which broadcast sends as four fragments.
        if (encoded.size > 320) {
            updateStatus("消息过长，请控制在 320 字节内")
            return false
        }
        // Type 2: public broadcast message
        val packet = MeshPacket(
            type = TYPE_MESSAGE,
            senderId = identity.peerId,
            recipientId = BROADCAST_ID,
            payload = encoded
        )
        // The signature covers AlritixProtocol.signingBytes of the unsigned packet, so it stays
        // valid as relays lower the TTL.
        val signed = packet.copy(signature = identity.sign(AlritixProtocol.signingBytes(packet)
            ?: return false))
        // With no client link and no subscribed link, nothing is sent and the text is not kept.
        if (!broadcast(signed)) {
            updateStatus("附近尚无可发送的 AlriTix 设备")
            return false
        }
        // The local entry uses the same packetId that receivers compute, because the id ignores
        // TTL and signature.
        addMessage(MeshChatMessage(AlritixProtocol.packetId(signed), _state.value.nickname, body, true, signed.timestamp))
        synchronized(seen) { seen.add(AlritixProtocol.packetId(signed)) }
        updateStatus("已发送到附近 Mesh")
        return true
    }

    /**
     * Checks that the peer is present and that the text is within 180 UTF-8 bytes. It then either
     * queues the text behind a handshake or encrypts it and sends it now.
     */
    private fun sendPrivateMessage(body: String, peerId: String): Boolean {
        if (!peerNicknames.containsKey(peerId)) {
            updateStatus("该联系人已离开附近网络")
            return false
        }
        // This limit is much smaller than the public one. privateMessagePayload itself refuses
        // bodies over 255 bytes.
        if (body.toByteArray(Charsets.UTF_8).size > 180) {
            updateStatus("私聊消息过长，请控制在 180 字节内")
            return false
        }
        if (!noiseSessions.hasEstablishedSession(peerId)) {
            pendingPrivateOutgoing.computeIfAbsent(peerId) { mutableListOf() }.apply {
                // The per-peer list is locked because flushPrivateMessages may snapshot it from
                // another thread. An 11th queued text evicts the first.
                synchronized(this) { if (size >= 10) removeAt(0); add(body) }
            }
            updateStatus("正在建立加密私聊，消息会在连接后发送")
            initiateNoiseHandshake(peerId)
            // Here true means the text was queued, not sent. Sending happens when the session is
            // established.
            return true
        }
        return sendEncryptedPrivate(body, peerId)
    }

    private fun sendEncryptedPrivate(body: String, peerId: String): Boolean {
        // Any exception from encryption or packet building is logged and reported, and the method
        // returns false. The early returns inside runCatching leave the whole method.
        return runCatching {
            // A new UUID identifies the message inside the encrypted payload, and the receiver
            // echoes it back in its delivery receipt.
            val messageId = UUID.randomUUID().toString()
            val inner = AlritixProtocol.privateMessagePayload(messageId, body) ?: return false
            val encrypted = noiseSessions.encrypt(inner, peerId)
            // Type 17: Noise-encrypted payload
            val packet = signPacket(MeshPacket(
                type = TYPE_NOISE_ENCRYPTED,
                senderId = identity.peerId,
                recipientId = peerId.hexToBytes(),
                payload = encrypted
            )) ?: return false
            if (!broadcast(packet)) {
                updateStatus("附近连接已断开，私聊消息尚未发送")
                return false
            }
            synchronized(seen) { seen.add(AlritixProtocol.packetId(packet)) }
            addMessage(MeshChatMessage(messageId, _state.value.nickname, body, true, packet.timestamp, peerId, true))
            updateStatus("私聊消息已加密发送")
            true
        }.onFailure { failure ->
            Log.e("SynoNixAlritix", "Private message send failed", failure)
            updateStatus("加密私聊发送失败，请重新连接")
        }.getOrDefault(false)
    }

    private fun initiateNoiseHandshake(peerId: String) {
        runCatching {
            // When initiateHandshake returns null, nothing is sent and the status stays as it was.
            val hello = noiseSessions.initiateHandshake(peerId) ?: return
            // Type 16: Noise handshake message
            val packet = signPacket(MeshPacket(
                type = TYPE_NOISE_HANDSHAKE,
                senderId = identity.peerId,
                recipientId = peerId.hexToBytes(),
                payload = hello
            )) ?: return
            // The handshake is addressed to the peer but is written to every link, so nodes in
            // between relay it.
            if (broadcast(packet)) updateStatus("正在与 ${peerNicknames[peerId] ?: "附近用户"} 建立加密私聊")
        }.onFailure { failure ->
            Log.e("SynoNixAlritix", "Noise handshake start failed for $peerId", failure)
            updateStatus("无法建立加密私聊，请重试")
        }
    }

    private fun flushPrivateMessages(peerId: String) {
        // The list is removed first, so texts queued while this flush runs go into a new list
        // instead of joining this batch.
        val pending = pendingPrivateOutgoing.remove(peerId) ?: return
        val snapshot = synchronized(pending) { pending.toList() }
        // Texts are sent in queue order, and a failed send does not stop the rest.
        snapshot.forEach { sendEncryptedPrivate(it, peerId) }
    }

    @SuppressLint("MissingPermission")
    private fun setupServer() {
        val callback = object : BluetoothGattServerCallback() {
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                // A disconnected device loses its subscription, and the peer count is recomputed
                // on every state change.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) subscribed.remove(device)
                updatePeers()
            }

            override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
                if (characteristic.uuid == CHARACTERISTIC_UUID) receive(value, device.address)
                // A response is sent whenever one is requested, even if the write was for another
                // characteristic or did not decode.
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }

            override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
                // Once a remote client subscribes, this side can notify it. The device is added to
                // subscribed and sent an Announce addressed only to it.
                if (descriptor.uuid == DESCRIPTOR_UUID && (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))) {
                    subscribed.add(device)
                    updatePeers()
                    sendAnnouncement(device.address)
                }
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }
        // With no BluetoothManager this stays null and no service is offered.
        server = manager?.openGattServer(appContext, callback)
        val characteristic = BluetoothGattCharacteristic(
            CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        characteristic.addDescriptor(BluetoothGattDescriptor(
            DESCRIPTOR_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        ))
        // Kept so that broadcastFrame can notify subscribers. It stays null if this method never
        // ran.
        serverCharacteristic = characteristic
        server?.addService(BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic)
        })
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        val advertiser = adapter?.bluetoothLeAdvertiser ?: run {
            updateStatus("此设备不支持 BLE 广播")
            return
        }
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        val service = ParcelUuid(SERVICE_UUID)
        val data = AdvertiseData.Builder().addServiceUuid(service).build()
        // The scan response carries this node's 8-byte peer id as service data.
        val response = AdvertiseData.Builder().addServiceData(service, identity.peerId).build()
        advertiserCallback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) { updateStatus("BLE 广播启动失败（$errorCode）") }
        }
        runCatching { advertiser.startAdvertising(settings, data, response, advertiserCallback) }
            .onFailure { updateStatus("BLE 广播不可用") }
    }

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        val scanner = adapter?.bluetoothLeScanner ?: return
        scanCallback = object : ScanCallback() {
            // Every result calls connect, which ignores addresses that are already connected or
            // connecting, so repeated sightings of one device open at most one connection.
            override fun onScanResult(callbackType: Int, result: ScanResult) { connect(result.device) }
            override fun onBatchScanResults(results: MutableList<ScanResult>) { results.forEach { connect(it.device) } }
            override fun onScanFailed(errorCode: Int) { updateStatus("附近设备扫描失败（$errorCode）") }
        }
        // Only devices that advertise SERVICE_UUID are reported.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        runCatching { scanner.startScan(listOf(filter), settings, scanCallback) }
            .onFailure { updateStatus("无法开始附近设备扫描") }
    }

    @SuppressLint("MissingPermission")
    private fun connect(device: BluetoothDevice) {
        val address = device.address
        // connecting.add runs only after the other checks pass, and it returns false when a
        // connect is already in flight.
        if (!started || clients.containsKey(address) || !connecting.add(address)) return
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Any state change ends the wait, so the timeout is cancelled first.
                connectionTimeouts.remove(address)?.let(handler::removeCallbacks)
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // If the MTU request returns false or throws, discovery starts here; otherwise
                    // onMtuChanged starts it.
                    val requested = runCatching { gatt.requestMtu(517) }.getOrDefault(false)
                    if (!requested) gatt.discoverServices()
                } else {
                    // This branch covers disconnects and failed connects alike: the address is
                    // freed in both sets and the handle is closed.
                    clients.remove(address)
                    connecting.remove(address)
                    runCatching { gatt.disconnect() }
                    runCatching { gatt.close() }
                    updatePeers()
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                Log.d("SynoNixAlritix", "BLE MTU changed to $mtu (status=$status) for ${gatt.device.address}")
                gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                    // Only from this point can broadcasts use the link, since the characteristic
                    // has now been found.
                    clients[address] = ClientLink(gatt, characteristic, device)
                    connecting.remove(address)
                    // Notifications need both the local switch and the descriptor write to the
                    // remote side. The result of the write arrives in onDescriptorWrite.
                    gatt.setCharacteristicNotification(characteristic, true)
                    characteristic.getDescriptor(DESCRIPTOR_UUID)?.let { descriptor ->
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        gatt.writeDescriptor(descriptor)
                    }
                    updatePeers()
                } else {
                    connecting.remove(address)
                    // Disconnects without closing. The disconnected state then reaches
                    // onConnectionStateChange, whose else branch closes the handle.
                    gatt.disconnect()
                }
            }

            @Deprecated("Deprecated in Android 13")
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Once notifications are on, the peer's frames can reach this device, so it
                // announces itself to that peer only.
                if (descriptor.uuid == DESCRIPTOR_UUID && status == BluetoothGatt.GATT_SUCCESS) sendAnnouncement(gatt.device.address)
            }

            // There are two overloads because Android 13 passes the value as a parameter, while
            // older releases leave it in characteristic.value.
            @Deprecated("Deprecated in Android 13")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                characteristic.value?.let { receive(it, gatt.device.address) }
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                if (characteristic.uuid == CHARACTERISTIC_UUID) receive(value, gatt.device.address)
            }
        }
        val connectedGatt = runCatching { device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE) }
            .onFailure { connecting.remove(address) }
            .getOrNull()
        connectedGatt?.let { gatt ->
            val timeout = Runnable {
                if (connecting.remove(address)) {
                    runCatching { gatt.disconnect() }
                    runCatching { gatt.close() }
                    updateStatus("附近节点连接超时，已继续扫描")
                    updatePeers()
                }
                connectionTimeouts.remove(address)
            }
            // put returns any earlier timeout for this address. That timeout is cancelled, so only
            // one runs.
            connectionTimeouts.put(address, timeout)?.let(handler::removeCallbacks)
            handler.postDelayed(timeout, 8_000)
        }
    }

    /**
     * Sends a signed Announce with the nickname and both public keys. With a target address it
     * goes only to that device; otherwise it goes to every link.
     */
    private fun sendAnnouncement(targetAddress: String? = null) {
        // Type 1: announcement
        val packet = MeshPacket(
            type = TYPE_ANNOUNCE,
            senderId = identity.peerId,
            payload = AlritixProtocol.announcePayload(
                _state.value.nickname,
                identity.noisePublicKey,
                identity.signingPublicKey
            )
        )
        val signed = packet.copy(signature = identity.sign(AlritixProtocol.signingBytes(packet) ?: return))
        // A non-null targetAddress makes that address the only receiver, instead of the link to
        // skip.
        broadcast(signed, targetAddress, targetAddress != null)
    }

    /**
     * Every frame from either kind of link enters here, and bytes that don't decode are logged and
     * dropped.
     */
    private fun receive(data: ByteArray, ingressAddress: String) {
        val packet = AlritixProtocol.decode(data)
        if (packet == null) {
            Log.w(
                "SynoNixAlritix",
                "Dropped undecodable BLE packet (${data.size} bytes) from $ingressAddress"
            )
            return
        }
        receivePacket(packet, ingressAddress)
    }

    /**
     * Handles one decoded packet according to its type. Each branch does its own verification and
     * duplicate checks. A branch that accepts the packet falls through to the relay step at the
     * end, and any return skips relaying.
     */
    private fun receivePacket(packet: MeshPacket, ingressAddress: String) {
        // Own packets that come back through the mesh are ignored before any other work.
        if (packet.senderId.contentEquals(identity.peerId)) return
        // The id hashes sender, timestamp, type and payload but not TTL, so every relayed copy of
        // a packet has the same id.
        val packetId = AlritixProtocol.packetId(packet)
        val senderHex = packet.senderId.joinToString("") { "%02x".format(it) }

        when (packet.type) {
            // Announcement
            TYPE_ANNOUNCE -> {
                val announcement = AlritixProtocol.decodeAnnouncement(packet.payload) ?: return
                // The sender id must be the hash of the announced Noise key, and the packet must
                // be signed by the announced signing key. An Announce therefore vouches for
                // itself.
                if (!AlritixProtocol.peerId(announcement.noiseKey).contentEquals(packet.senderId) || !verify(packet, announcement.signingKey)) return
                // The packet is marked seen only after verification, so an invalid copy cannot
                // block a valid one with the same id.
                synchronized(seen) { if (!seen.add(packetId)) return }
                // Only a newly known peer gets our Announce back; answering every Announce made two
                // engines echo Announces to each other without end.
                val known = peerNicknames.put(senderHex, announcement.nickname) != null
                peerSigningKeys[senderHex] = announcement.signingKey
                peerLastSeen[senderHex] = System.currentTimeMillis()
                refreshPeerState()
                updateStatus("已连接 ${announcement.nickname}")
                // The reply goes only to the link the Announce came in on.
                if (!known) sendAnnouncement(ingressAddress)
                // Messages that were waiting for this key can now be checked.
                drainPendingMessages(senderHex)
            }
            // Public message
            TYPE_MESSAGE -> {
                // Without a key the message is queued and not relayed yet. The Announce sent to
                // the ingress link gets a reply only if this node is new to the sender; otherwise
                // the sender's 10-second sweep Announce releases the queue.
                val signingKey = peerSigningKeys[senderHex] ?: run {
                    queuePendingMessage(senderHex, packetId, packet, ingressAddress)
                    sendAnnouncement(ingressAddress)
                    updateStatus("已收到消息，正在确认对方身份")
                    return
                }
                // A null result means a duplicate or a bad signature, and such packets are not
                // relayed.
                if (acceptMessage(packet, senderHex, signingKey) == null) return
            }
            // Fragment of a larger packet; reassembled packets are not relayed
            TYPE_FRAGMENT -> {
                val fragment = AlritixProtocol.decodeFragment(packet.payload) ?: return
                val key = "$senderHex:${fragment.id}"
                // Expired reassembly sets from any sender are purged on each fragment.
                incomingFragments.entries.removeIf {
                    System.currentTimeMillis() - it.value.createdAt > 30_000
                }
                val set = incomingFragments.computeIfAbsent(key) {
                    FragmentSet(senderHex, fragment.originalType, fragment.total)
                }
                // If a fragment's total or original type differs from the set already stored under
                // this key, the whole set is discarded.
                if (set.senderId != senderHex || set.total != fragment.total || set.originalType != fragment.originalType) {
                    incomingFragments.remove(key)
                    return
                }
                synchronized(set) {
                    set.parts[fragment.index] = fragment.data
                    // decodeFragment keeps each index below total, so total distinct indices means
                    // every part is present. A repeated index only overwrites its part.
                    if (set.parts.size != set.total) return
                    val size = (0 until set.total).sumOf { set.parts[it]?.size ?: return }
                    // Reassembled packets are capped at 1 MiB (1,048,576 bytes).
                    if (size > 1_048_576) {
                        incomingFragments.remove(key)
                        return
                    }
                    val joined = ByteArray(size)
                    var offset = 0
                    for (index in 0 until set.total) {
                        val part = set.parts[index] ?: return
                        part.copyInto(joined, offset)
                        offset += part.size
                    }
                    incomingFragments.remove(key)
                    // decode also strips padding when the exact-length parse fails.
                    val reconstructed = AlritixProtocol.decode(joined) ?: return
                    // The inner packet must match the type and sender that the fragments declared.
                    // Its own handler then checks the signature and duplicates.
                    if (reconstructed.type != set.originalType || !reconstructed.senderId.contentEquals(packet.senderId)) return
                    receivePacket(reconstructed.copy(ttl = 0), ingressAddress)
                }
                // Returning here also keeps the fragment packets themselves from being relayed.
                return
            }
            // Noise-encrypted payload
            TYPE_NOISE_ENCRYPTED -> {
                // A private message for another node cannot be read here, so it is only
                // deduplicated and relayed.
                if (!isForMe(packet)) {
                    synchronized(seen) { if (!seen.add(packetId)) return }
                } else {
                    // This is the same queue-and-ask path that public messages take when the
                    // sender's key is unknown.
                    val signingKey = peerSigningKeys[senderHex] ?: run {
                        queuePendingMessage(senderHex, packetId, packet, ingressAddress)
                        sendAnnouncement(ingressAddress)
                        updateStatus("已收到私聊，正在确认对方身份")
                        return
                    }
                    // A null result stops here. An accepted packet, even one addressed to this
                    // node, still falls through to the relay step.
                    if (acceptPrivateMessage(packet, senderHex, signingKey) == null) return
                }
            }
            // File transfer
            TYPE_FILE_TRANSFER -> {
                // File packets from an unknown sender are dropped, not queued, and the Announce
                // only asks for the sender's key.
                val signingKey = peerSigningKeys[senderHex] ?: run {
                    sendAnnouncement(ingressAddress)
                    return
                }
                // Files that are not addressed here are neither stored nor relayed.
                if (!isForMe(packet) || !verify(packet, signingKey)) return
                synchronized(seen) { if (!seen.add(packetId)) return }
                acceptFile(packet, senderHex, packet.payload, privateMessage = true) ?: return
            }
            // Noise handshake message
            TYPE_NOISE_HANDSHAKE -> {
                // Handshakes for other nodes are relayed once. A handshake addressed here goes to
                // processNoiseHandshake, which may reply.
                if (!isForMe(packet)) {
                    synchronized(seen) { if (!seen.add(packetId)) return }
                } else {
                    peerSigningKeys[senderHex]?.let { if (!verify(packet, it)) return }
                    synchronized(seen) { if (!seen.add(packetId)) return }
                    processNoiseHandshake(packet, senderHex)
                }
            }
            else -> return
        }

        // Relays the packet with its TTL lowered by one to every link except the one it came in
        // on. Example: a packet sent with TTL 7 is passed on with 6, then 5, and a node that
        // receives it at 0 keeps it.
        if (packet.ttl > 0) broadcast(packet.copy(ttl = packet.ttl - 1), ingressAddress)
    }

    /**
     * Drops entries older than 30 seconds, ignores a packet that is already queued, and keeps at
     * most 20 per sender by evicting the oldest. For example, the 21st distinct packet pushes out
     * the first.
     */
    private fun queuePendingMessage(
        peerHex: String,
        id: String,
        packet: MeshPacket,
        ingressAddress: String
    ) {
        val queue = pendingMessages.computeIfAbsent(peerHex) { mutableListOf() }
        synchronized(queue) {
            queue.removeAll { System.currentTimeMillis() - it.receivedAt > 30_000 }
            if (queue.none { AlritixProtocol.packetId(it.packet) == id }) {
                if (queue.size >= 20) queue.removeAt(0)
                queue.add(PendingMessage(packet, ingressAddress))
            }
        }
    }

    /**
     * Replays queued packets once the sender's key is known. The queue is removed first, so later
     * arrivals start a new queue.
     */
    private fun drainPendingMessages(peerHex: String) {
        val signingKey = peerSigningKeys[peerHex] ?: return
        val queue = pendingMessages.remove(peerHex) ?: return
        val snapshot = synchronized(queue) { queue.toList() }
        snapshot.forEach { pending ->
            val accepted = when (pending.packet.type) {
                TYPE_MESSAGE -> acceptMessage(pending.packet, peerHex, signingKey)
                TYPE_NOISE_ENCRYPTED -> acceptPrivateMessage(pending.packet, peerHex, signingKey)
                else -> null
            }
            // Relaying was skipped when these packets were queued, so accepted ones are relayed
            // now, leaving out their original ingress link.
            if (accepted == true && pending.packet.ttl > 0) {
                broadcast(pending.packet.copy(ttl = pending.packet.ttl - 1), pending.ingressAddress)
            }
        }
    }

    /**
     * Both null and the broadcast id give false, so only packets naming this node's peer id count.
     */
    private fun isForMe(packet: MeshPacket): Boolean =
        packet.recipientId?.contentEquals(identity.peerId) == true

    /**
     * Passes one handshake message to the session manager. Any response is signed and sent back to
     * the sender's id, and a session that has just completed releases the queued texts. Exceptions
     * are logged and reported.
     */
    private fun processNoiseHandshake(packet: MeshPacket, peerHex: String) {
        runCatching {
            val result = noiseSessions.processHandshakeMessageWithResult(peerHex, packet.payload)
            // The response is addressed to the handshake's sender id but, like every packet, is
            // written to all links.
            result.response?.let { response ->
                signPacket(MeshPacket(
                    type = TYPE_NOISE_HANDSHAKE,
                    senderId = identity.peerId,
                    recipientId = packet.senderId,
                    payload = response
                ))?.let(::broadcast)
            }
            if (result.establishedNow) {
                refreshPeerState()
                updateStatus("与 ${peerNicknames[peerHex] ?: "附近用户"} 的加密私聊已连接")
                flushPrivateMessages(peerHex)
            }
        }.onFailure { failure ->
            Log.e("SynoNixAlritix", "Noise handshake failed for $peerHex", failure)
            updateStatus("加密私聊握手失败，请重新选择联系人")
        }
    }

    /**
     * Returns true when the packet is accepted, and null when it is a duplicate, badly signed,
     * undecryptable or malformed.
     */
    private fun acceptPrivateMessage(packet: MeshPacket, peerHex: String, key: ByteArray): Boolean? {
        val packetId = AlritixProtocol.packetId(packet)
        // Checking seen before decrypting keeps relayed duplicates from reaching the decryptor.
        synchronized(seen) { if (seen.contains(packetId)) return null }
        if (!verify(packet, key)) {
            Log.w("SynoNixAlritix", "Rejected encrypted message with invalid signature from $peerHex")
            return null
        }
        val inner = runCatching { noiseSessions.decrypt(packet.payload, peerHex) }
            .onFailure {
                Log.e("SynoNixAlritix", "Unable to decrypt private message from $peerHex", it)
                updateStatus("收到私聊数据，但加密会话需要重新连接")
                // A decrypt failure restarts the handshake with that peer.
                initiateNoiseHandshake(peerHex)
            }
            .getOrNull()
            ?: return null
        // Inner type 3: delivery receipt
        if (inner.firstOrNull()?.toInt()?.and(0xFF) == NOISE_DELIVERED) {
            synchronized(seen) { seen.add(packetId) }
            updateStatus("私聊消息已送达 ${peerNicknames[peerHex] ?: "对方"}")
            return true
        }
        val type = inner.firstOrNull()?.toInt()?.and(0xFF)
        // Inner types 32 and 9 carry a file payload after the type byte
        if (type == 32 || type == 9) {
            // File payloads go through acceptFile, which names the file after the outer packet's
            // id.
            synchronized(seen) { if (!seen.add(packetId)) return null }
            return acceptFile(packet, peerHex, inner.copyOfRange(1, inner.size), true)
        }
        val payload = AlritixProtocol.decodePrivateMessagePayload(inner) ?: return null
        // This add catches a second thread that passed the earlier contains check with the same
        // packet.
        synchronized(seen) { if (!seen.add(packetId)) return null }
        addMessage(MeshChatMessage(
            id = payload.id,
            sender = peerNicknames[peerHex] ?: "附近用户",
            text = payload.content,
            mine = false,
            timestamp = packet.timestamp,
            peerId = peerHex,
            privateMessage = true
        ))
        updateStatus("收到 ${peerNicknames[peerHex] ?: "附近用户"} 的私聊")
        // A receipt is sent back for each accepted private message, carrying its inner id.
        sendDelivered(payload.id, peerHex)
        return true
    }

    /**
     * Accepts only image/ and audio/ MIME types, writes the content under filesDir/alritix_media,
     * and adds a placeholder chat entry that points to the saved file.
     */
    private fun acceptFile(packet: MeshPacket, peerHex: String, payload: ByteArray, privateMessage: Boolean): Boolean? {
        // decodeFilePacket caps content at 1 MiB and rejects a declared size that doesn't match
        // the content.
        val decoded = AlritixProtocol.decodeFilePacket(payload) ?: return null
        val mime = decoded.mimeType
        if (!mime.startsWith("image/") && !mime.startsWith("audio/")) return null
        // The first match wins: "image/jpeg" gives .jpg, "audio/mp4" gives .m4a, "audio/mpeg"
        // gives .mp3, and an accepted type such as "image/gif" gives .bin.
        val extension = when {
            mime.contains("jpeg") -> ".jpg"
            mime.contains("png") -> ".png"
            mime.contains("webp") -> ".webp"
            mime.contains("mp4") -> ".m4a"
            mime.contains("mpeg") -> ".mp3"
            else -> ".bin"
        }
        val directory = File(appContext.filesDir, "alritix_media").apply { mkdirs() }
        val id = AlritixProtocol.packetId(packet)
        // The file is named after the first 40 of the 64 hex characters of the packet id, so the
        // same packet always writes the same file.
        val file = File(directory, "${id.take(40)}$extension")
        val saved = runCatching { file.writeBytes(decoded.content) }
        if (saved.isFailure) {
            updateStatus("收到媒体，但保存失败")
            return null
        }
        addMessage(MeshChatMessage(
            id = id,
            sender = peerNicknames[peerHex] ?: "附近用户",
            text = if (mime.startsWith("image/")) "[图片]" else "[语音]",
            mine = false,
            timestamp = packet.timestamp,
            peerId = peerHex,
            privateMessage = privateMessage,
            mediaPath = file.absolutePath,
            mediaMime = mime,
            mediaName = decoded.fileName
        ))
        updateStatus(if (mime.startsWith("image/")) "收到图片" else "收到语音消息")
        return true
    }

    /**
     * Sends the receipt as the type byte NOISE_DELIVERED followed by the UTF-8 message id,
     * encrypted and signed like a private message. Failures are silently ignored.
     */
    private fun sendDelivered(messageId: String, peerHex: String) {
        runCatching {
            val inner = byteArrayOf(NOISE_DELIVERED.toByte()) + messageId.toByteArray(Charsets.UTF_8)
            val encrypted = noiseSessions.encrypt(inner, peerHex)
            signPacket(MeshPacket(
                type = TYPE_NOISE_ENCRYPTED,
                senderId = identity.peerId,
                recipientId = peerHex.hexToBytes(),
                payload = encrypted
            ))?.let(::broadcast)
        }
    }

    /**
     * Returns null for a duplicate, a bad signature or blank text. Otherwise it stores the message
     * under the packet id and returns true.
     */
    private fun acceptMessage(packet: MeshPacket, peerHex: String, key: ByteArray): Boolean? {
        val packetId = AlritixProtocol.packetId(packet)
        synchronized(seen) { if (seen.contains(packetId)) return null }
        if (!verify(packet, key)) {
            Log.w("SynoNixAlritix", "Rejected message with invalid signature from $peerHex")
            return null
        }
        val text = packet.payload.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) return null
        // add returns false when another thread stored the same id after the contains check above.
        synchronized(seen) { if (!seen.add(packetId)) return null }
        addMessage(MeshChatMessage(packetId, peerNicknames[peerHex] ?: "附近用户", text, false, packet.timestamp))
        updateStatus("收到 ${peerNicknames[peerHex] ?: "附近用户"} 的消息")
        return true
    }

    /**
     * Checks the Ed25519 signature over signingBytes. A missing signature, a packet that won't
     * encode, or any exception, such as a key of the wrong length, gives false.
     */
    private fun verify(packet: MeshPacket, rawPublicKey: ByteArray): Boolean =
        runCatching {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(rawPublicKey, 0))
            val data = AlritixProtocol.signingBytes(packet) ?: return false
            verifier.update(data, 0, data.size)
            verifier.verifySignature(packet.signature ?: return false)
        }.getOrDefault(false)

    private fun signPacket(packet: MeshPacket): MeshPacket? {
        val data = AlritixProtocol.signingBytes(packet) ?: return null
        return packet.copy(signature = identity.sign(data))
    }

    @SuppressLint("MissingPermission")
    private fun broadcast(packet: MeshPacket, address: String? = null, targetOnly: Boolean = false): Boolean {
        val frames = AlritixProtocol.framesForTransport(packet)
        if (frames.isEmpty()) return false
        var delivered = false
        frames.forEach { frame ->
            if (broadcastFrame(frame, address, targetOnly)) delivered = true
        }
        return delivered
    }

    @SuppressLint("MissingPermission")
    private fun broadcastFrame(bytes: ByteArray, address: String?, targetOnly: Boolean): Boolean {
        var delivered = false
        clients.values.forEach { link ->
            if (targetOnly && link.device.address != address || !targetOnly && link.device.address == address) return@forEach
            val success = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Writes without response. On Android 13 and later the call returns a status
                    // code; earlier releases return a Boolean after value and writeType are set.
                    link.gatt.writeCharacteristic(link.characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        link.characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        link.characteristic.value = bytes
                        link.gatt.writeCharacteristic(link.characteristic)
                    }
                }
            }.getOrDefault(false)
            if (success) delivered = true
        }
        // Server-side peers get the same frame as a notification without confirmation.
        serverCharacteristic?.let { characteristic ->
            subscribed.forEach { device ->
                if (targetOnly && device.address != address || !targetOnly && device.address == address) return@forEach
                val success = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        server?.notifyCharacteristicChanged(device, characteristic, false, bytes) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        run {
                            characteristic.value = bytes
                            server?.notifyCharacteristicChanged(device, characteristic, false) == true
                        }
                    }
                }.getOrDefault(false)
                if (success) delivered = true
            }
        }
        return delivered
    }

    private fun updatePeers() {
        // Counts distinct addresses across both kinds of link, so clients {A, B} and subscribed
        // {B, C} give 3.
        val count = (clients.keys + subscribed.map { it.address }).toSet().size
        _state.value = _state.value.copy(
            peerCount = count,
            status = if (count == 0 && started) "正在寻找附近的 AlriTix" else "已连接 $count 台附近设备"
        )
    }

    /**
     * Rebuilds the peer list from peerNicknames, sorted by nickname ignoring case, with each
     * peer's current Noise session flag.
     */
    private fun refreshPeerState() {
        val peers = peerNicknames.map { (id, nickname) ->
            MeshPeer(id, nickname, noiseSessions.hasEstablishedSession(id))
        }.sortedWith(PeerNicknameComparator())
        _state.value = _state.value.copy(peers = peers)
    }

    private fun updateStatus(value: String) {
        _state.value = _state.value.copy(status = value)
    }

    /**
     * Keeps the newest 200 messages and saves them on every call, so the 201st message drops the
     * oldest.
     */
    private fun addMessage(message: MeshChatMessage) {
        val next = (_state.value.messages + message).takeLast(200)
        _state.value = _state.value.copy(messages = next)
        saveMessages(next)
    }

    /**
     * Null fields are put as null, which JSONObject treats as removing the key, and loadMessages
     * reads such keys back as null.
     */
    private fun saveMessages(messages: List<MeshChatMessage>) {
        val array = JSONArray()
        messages.forEach {
            array.put(JSONObject().apply {
                put("id", it.id); put("sender", it.sender); put("text", it.text)
                put("mine", it.mine); put("timestamp", it.timestamp); put("peerId", it.peerId)
                put("privateMessage", it.privateMessage); put("mediaPath", it.mediaPath)
                put("mediaMime", it.mediaMime); put("mediaName", it.mediaName)
            })
        }
        prefs.edit().putString("messages", array.toString()).apply()
    }

    /**
     * Missing optional keys read as empty strings and are turned back into null. Any failure, such
     * as a missing required key, yields an empty history.
     */
    private fun loadMessages(): List<MeshChatMessage> = runCatching {
        val array = JSONArray(prefs.getString("messages", "[]"))
        List(array.length()) { index ->
            array.getJSONObject(index).let {
                MeshChatMessage(
                    it.getString("id"),
                    it.getString("sender"),
                    it.getString("text"),
                    it.getBoolean("mine"),
                    it.getLong("timestamp"),
                    it.optString("peerId").takeIf { value -> value.isNotBlank() && value != "null" },
                    it.optBoolean("privateMessage", false),
                    it.optString("mediaPath").takeIf { value -> value.isNotBlank() && value != "null" },
                    it.optString("mediaMime").takeIf { value -> value.isNotBlank() && value != "null" },
                    it.optString("mediaName").takeIf { value -> value.isNotBlank() && value != "null" }
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Describes one client link: the open GATT handle and the remote characteristic that frames
     * are written to.
     */
    private data class ClientLink(
        val gatt: BluetoothGatt,
        val characteristic: BluetoothGattCharacteristic,
        val device: BluetoothDevice
    )

    /**
     * Holds this node's X25519 key pair for Noise and its Ed25519 key pair for signing, each as a
     * raw 32-byte array.
     */
    private class MeshIdentity(
        val noisePrivateKey: ByteArray,
        val noisePublicKey: ByteArray,
        val signingPublicKey: ByteArray,
        val signingPrivateKey: ByteArray
    ) {
        // The first 8 bytes of the SHA-256 of the Noise public key, so a new Noise key means a new
        // identity on the mesh.
        val peerId: ByteArray = AlritixProtocol.peerId(noisePublicKey)

        fun sign(data: ByteArray): ByteArray {
            val signer = Ed25519Signer()
            signer.init(true, Ed25519PrivateKeyParameters(signingPrivateKey, 0))
            signer.update(data, 0, data.size)
            return signer.generateSignature()
        }

        companion object {
            /**
             * Reuses the stored keys only when all four decode to 32 bytes and the stored Noise
             * public key matches the one derived from the private key. Otherwise new keys are
             * generated and overwrite the stored ones.
             */
            fun loadOrCreate(prefs: SharedPreferences): MeshIdentity {
                val signingPrivateText = prefs.getString("ed_private", null)
                val signingPublicText = prefs.getString("ed_public", null)
                val noisePublicText = prefs.getString("noise_public", null)
                val noisePrivateText = prefs.getString("noise_private", null)
                if (signingPrivateText != null && signingPublicText != null && noisePublicText != null && noisePrivateText != null) {
                    // A Base64 error is caught here, and the code falls through to generating new
                    // keys.
                    runCatching {
                        val signingPrivate = Base64.decode(signingPrivateText, Base64.NO_WRAP)
                        val signingPublic = Base64.decode(signingPublicText, Base64.NO_WRAP)
                        val noisePublic = Base64.decode(noisePublicText, Base64.NO_WRAP)
                        val noisePrivate = Base64.decode(noisePrivateText, Base64.NO_WRAP)
                        if (
                            signingPrivate.size == 32 && signingPublic.size == 32 &&
                            noisePublic.size == 32 && noisePrivate.size == 32 &&
                            X25519PrivateKeyParameters(noisePrivate, 0).generatePublicKey().encoded.contentEquals(noisePublic)
                        ) {
                            return MeshIdentity(noisePrivate, noisePublic, signingPublic, signingPrivate)
                        }
                    }
                }
                // New private keys come straight from SecureRandom, and the Ed25519 and X25519
                // public keys are derived from them.
                val signingPrivate = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val signingPublic = Ed25519PrivateKeyParameters(signingPrivate, 0).generatePublicKey().encoded
                val privateKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val publicKey = X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded
                prefs.edit()
                    .putString("ed_private", Base64.encodeToString(signingPrivate, Base64.NO_WRAP))
                    .putString("ed_public", Base64.encodeToString(signingPublic, Base64.NO_WRAP))
                    .putString("noise_public", Base64.encodeToString(publicKey, Base64.NO_WRAP))
                    .putString("noise_private", Base64.encodeToString(privateKey, Base64.NO_WRAP))
                    .apply()
                return MeshIdentity(privateKey, publicKey, signingPublic, signingPrivate)
            }
        }
    }

    /**
     * Every node must use the same values, because scanning filters on SERVICE_UUID and links look
     * up CHARACTERISTIC_UUID under it.
     */
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("F47B5E2D-4A9E-4C5A-9B3F-8E1D2C3A4B5C")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("A1B2C3D4-E5F6-4A5B-8C9D-0E1F2A3B4C5D")
        val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
