/*
 * Runs a one-to-one push-to-talk link between two Android devices on the same LAN, built on a
 * single UDP socket per side. The joiner sends JSON hello packets until the host answers with its
 * own hello. Each side then derives a transcript hash and two direction-specific AES-GCM keys from
 * a P-256 ECDH secret. It shows a short code so users can compare it in person and confirm. After
 * that, binary frames carry confirmations, keepalives, release notices and 20 ms PCM audio frames,
 * which a playback coroutine drains from a small queue. A generation counter, bumped by close(),
 * lets coroutines from an earlier start() detect that their session is over and stop.
 */
package com.synonix.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** 局域网一对一按住说话：P-256 握手并当面核对验证码后，以 AES-GCM 加密的 UDP 帧收发音频。 */
class IntercomEngine(private val context: Context) {
    companion object {
        const val PORT = 39867
        private const val SAMPLE_RATE = 16_000
        /**
         * 640 bytes is 20 ms of audio: 16,000 samples/s × 2 bytes per 16-bit mono sample = 32,000
         * bytes/s, and 32,000 × 0.02 = 640.
         */
        private const val FRAME_BYTES = 640

        /**
         * Lists every site-local, non-loopback IPv4 address of this device, joined by " / ", and
         * yields an empty string if interface enumeration throws.
         */
        fun addresses(): String = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { Collections.list(it.inetAddresses) }.filter { it is Inet4Address && it.isSiteLocalAddress && !it.isLoopbackAddress }.map { it.hostAddress ?: "" }.distinct().joinToString(" / ") }.getOrDefault("")

        /** 无需麦克风：在本机以两个独立端点完成密钥协商、双方确认并交换一条加密静音帧。 */
        suspend fun protocolSelfTest(context: Context): JSONObject {
            // Uses the first LAN address as the joiner's target, so the two engines in this
            // process reach each other over real UDP rather than loopback, which the receive loop
            // drops.
            val address = addresses().split(" / ").firstOrNull { it.isNotBlank() } ?: error("未连接局域网")
            val host = IntercomEngine(context); val join = IntercomEngine(context)
            try {
                // The host binds the fixed PORT, and the joiner uses an ephemeral port. The short
                // delay gives the host time to bind before the first hello, and later hellos are
                // resent every second anyway.
                host.start(asHost = true); delay(300); join.start(asHost = false, address = address)
                withTimeout(10_000) { while (host.state.value.code.isBlank() || join.state.value.code.isBlank()) delay(20) }
                check(host.state.value.code == join.state.value.code)
                host.confirm(); join.confirm(); withTimeout(10_000) { while (!host.state.value.ready || !join.state.value.ready) delay(20) }
                // The joiner only sets receiving for a type-2 frame once it is ready, is not
                // capturing and gets exactly FRAME_BYTES bytes, so this proves that the
                // confirmations and the audio path both work.
                host.encrypted(2, ByteArray(FRAME_BYTES)); withTimeout(3_000) { while (!join.state.value.receiving) delay(10) }
                // Both non-null assertions rely on the ready flag and peer having been set by the
                // steps awaited above.
                val hostPeer = host.localPeer()!!; val joinPeer = join.localPeer()!!; val sameDeviceNearby = NearbyTransfer.protocolSelfTest(context, hostPeer, joinPeer)
                return JSONObject().put("nearbyTransfer", sameDeviceNearby).put("passed", true).put("sameDeviceTwoUdpPeers", true).put("p256HandshakeMatchingCode", true).put("bothEncryptedConfirmations", true).put("encryptedSilentAudioFrameReceived", true).put("microphoneUsed", false).put("physicalTwoDeviceAudioTest", false)
            } finally { host.close(); join.close() }
        }
    }

    private val _state = MutableStateFlow(IntercomState())
    val state: StateFlow<IntercomState> = _state.asStateFlow()
    /**
     * A fresh scope is created in start() because close() cancels the previous one.
     */
    private var socket: DatagramSocket? = null; private var peer: InetSocketAddress? = null; private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO); private var pair: KeyPair? = null
    /**
     * An empty transcript means no handshake has completed. encrypted(), the keepalive loop and
     * handshake() all branch on it.
     */
    private var ownNonce = ByteArray(0); private var remoteHello = ""; private var sendKey = ByteArray(0); private var receiveKey = ByteArray(0); private var transcript = ""
    /**
     * sequence supplies the outgoing GCM counter, and lastReceived holds the highest authenticated
     * incoming counter. The queue holds at most 8 frames (160 ms) of received audio.
     */
    private val sequence = AtomicLong(0); private var lastReceived = 0L; private val audioQueue = ArrayBlockingQueue<ByteArray>(8)
    @Volatile private var running = false; @Volatile private var capturing = false

    private var captureJob: Job? = null
    /**
     * Chooses the role strings for key derivation and AAD, and the ordering of keys and nonces in
     * the transcript.
     */
    private var host = false
    // 每次 close() 递增；属于旧会话的协程据此退出。
    @Volatile
    private var generation = 0L
    /**
     * Refreshed only by an authenticated frame or a completed handshake. The keepalive loop closes
     * the session once this is more than 15 s old.
     */
    @Volatile
    private var lastPacketAt = 0L
    /**
     * Time of the last accepted audio frame. The receiving flag is cleared once this is 500 ms
     * stale.
     */
    @Volatile
    private var lastAudioAt = 0L

    /**
     * The read-modify-write runs under the instance lock so state changes from the receive,
     * keepalive, capture and caller threads do not overwrite each other.
     */
    private fun update(block: (IntercomState) -> IntercomState) { synchronized(this) { _state.value = block(_state.value) } }
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun un64(value: String) = Base64.decode(value, Base64.DEFAULT)
    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    /**
     * Does one HKDF-SHA256 extract step with the salt, then a single expand block over info plus
     * the counter byte 1. The result is 32 bytes, which makes an AES-256 key.
     */
    private fun hkdf(secret: ByteArray, salt: ByteArray, info: String): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256"); hmac.init(SecretKeySpec(salt, "HmacSHA256")); val prk = hmac.doFinal(secret); hmac.init(SecretKeySpec(prk, "HmacSHA256")); return hmac.doFinal(info.toByteArray() + byteArrayOf(1))
    }

    /**
     * Does nothing while either the peer or the socket is missing, such as before a host has heard
     * from a joiner.
     */
    private fun rawSend(bytes: ByteArray) = peer?.let { socket?.send(DatagramPacket(bytes, bytes.size, it)) }

    /**
     * The public key is sent in X.509 encoding with the 32-byte random nonce, which is the form
     * handshake() parses and size-checks.
     */
    private fun hello(): ByteArray = JSONObject().put("v", 1).put("kind", "hello").put("key", b64(pair!!.public.encoded)).put("nonce", b64(ownNonce)).toString().toByteArray()

    fun start(asHost: Boolean, address: String = "") {
        // Closes any previous session first, so the generation captured below belongs only to this
        // start.
        close(); scope = CoroutineScope(SupervisorJob() + Dispatchers.IO); host = asHost; running = true
        val currentGeneration = generation // 捕获当前世代
        scope.launch {
            try {
                val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair(); pair = keys
                ownNonce = ByteArray(32).also(SecureRandom()::nextBytes)
                socket = if (asHost) DatagramSocket(PORT) else DatagramSocket()
                // The 500 ms receive timeout makes the loop wake up regularly to recheck running
                // and the generation even when no packets arrive.
                socket!!.soTimeout = 500
                if (!asHost) {
                    // A joiner only accepts a site-local, non-loopback IPv4 target. Anything else
                    // throws into the outer catch, which reports the error and stops running.
                    val ip = InetAddress.getByName(address.trim()); require(ip is Inet4Address && ip.isSiteLocalAddress && !ip.isLoopbackAddress) { "请输入同一局域网内对方的 IPv4 地址" }; peer = InetSocketAddress(ip, PORT)
                }
                update { IntercomState(message = if (asHost) "频道已创建，等待另一台安卓加入" else "正在连接频道…") }
                // Ticks once a second. Until the handshake is done, a joiner resends its hello.
                // After it, each tick sends a type-4 ping, whose type-5 reply refreshes
                // lastPacketAt in decode().
                scope.launch {
                    while (isActive && running && generation == currentGeneration) {
                        if (!host && transcript.isEmpty()) runCatching { rawSend(hello()) }
                        if (transcript.isNotBlank()) {
                            runCatching { encrypted(4, ByteArray(0)) }
                            if (System.currentTimeMillis() - lastPacketAt > 15_000) { close(); update { IntercomState(message = "连接超时，请重新创建或加入频道") }; break }
                        }
                        // Falls back from the speaking message when no audio has arrived for 500
                        // ms, for example when the peer's type-3 release was lost.
                        if (_state.value.receiving && System.currentTimeMillis() - lastAudioAt > 500) update { it.copy(receiving = false, message = "已连接，轮流按住说话") }
                        delay(1_000)
                    }
                }
                scope.launch { playback(currentGeneration) }   // 传入当前世代
                // 1500 bytes fits a 666-byte audio frame (10 header bytes + 640 payload bytes + 16
                // tag bytes) and the 600-byte hello limit.
                val buffer = ByteArray(1500)
                while (isActive && running && generation == currentGeneration) {   // 接收循环也检查世代
                    try {
                        val packet = DatagramPacket(buffer, buffer.size); socket!!.receive(packet)
                        val sender = InetSocketAddress(packet.address, packet.port); if (!packet.address.isSiteLocalAddress || packet.address.isLoopbackAddress) continue
                        if (generation != currentGeneration) break   // 收到包后再次检查世代
                        // Once a peer is fixed, packets from any other address or port are
                        // ignored, so a host stays paired with the first joiner that completed a
                        // handshake.
                        if (peer != null && sender != peer) continue
                        val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                        // Hellos are JSON and start with '{'. Encrypted frames start with version
                        // byte 1, so the first byte tells the two apart.
                        if (data.isNotEmpty() && data[0] == '{'.code.toByte()) handshake(data, sender) else decode(data)
                    } catch (_: SocketTimeoutException) {}
                    catch (exception: Exception) { if (running && generation == currentGeneration) update { it.copy(message = "数据未通过验证或连接受阻，请检查频道") } }
                }
            } catch (exception: Exception) { if (generation == currentGeneration) { update { it.copy(message = "无法建立频道：${exception.message}") }; running = false } }
        }
    }

    private fun handshake(bytes: ByteArray, sender: InetSocketAddress) {
        // Any failed require, parse error or bad key throws to the receive loop, which only
        // updates the status message.
        require(bytes.size < 600); val json = JSONObject(String(bytes)); require(json.getInt("v") == 1 && json.getString("kind") == "hello")
        val key = un64(json.getString("key")); val nonce = un64(json.getString("nonce")); require(key.size in 80..160 && nonce.size == 32)
        val signature = "${json.getString("key")}:${json.getString("nonce")}"
        // After a handshake, another hello is usually a retry from a joiner that missed the host's
        // reply. The host answers only when it matches the hello it already accepted.
        if (transcript.isNotBlank()) {
            // 已完成握手：仅在主机收到同一 hello 时重发自身 hello。
            if (host && signature == remoteHello) rawSend(hello())
            return
        }
        val remote = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)) as ECPublicKey; require(remote.params.curve.field.fieldSize == 256)
        val agreement = KeyAgreement.getInstance("ECDH").apply { init(pair!!.private); doPhase(remote, true) }.generateSecret()
        // Puts the joiner's values in the low slots and the host's in the high slots on both
        // sides, so both sides hash identical bytes. The host uses (remote key, own key) and the
        // joiner uses (own key, remote key).
        val lowkey = if (host) key else pair!!.public.encoded; val highkey = if (host) pair!!.public.encoded else key
        val lownonce = if (host) nonce else ownNonce; val highnonce = if (host) ownNonce else nonce
        // lastPacketAt is fresh before transcript is set, so a keepalive tick in between sees no timeout.
        lastPacketAt = System.currentTimeMillis(); transcript = hex(hash(lowkey + highkey + lownonce + highnonce)); val salt = hash(lownonce + highnonce)
        // The host sends with the host-to-join key, and the joiner receives with that same key.
        // Each direction therefore has its own key.
        sendKey = hkdf(agreement, salt, if (host) "SynoNix PTT v1|host-to-join" else "SynoNix PTT v1|join-to-host")
        receiveKey = hkdf(agreement, salt, if (host) "SynoNix PTT v1|join-to-host" else "SynoNix PTT v1|host-to-join")
        // Clears the raw ECDH secret once both keys are derived. For a host, this is the moment
        // the peer becomes fixed and its hello is returned.
        agreement.fill(0); peer = sender; remoteHello = signature; if (host) rawSend(hello())
        // Shows the first 12 hex characters in groups of four. A transcript starting
        // "a1b2c3d4e5f6…" is shown as "a1b2 c3d4 e5f6".
        update { it.copy(code = transcript.take(12).chunked(4).joinToString(" "), message = "请当面核对两端验证码，然后双方确认") }
    }

    /**
     * Frame layout is version 1, a type byte, an 8-byte counter, then the ciphertext with a
     * 16-byte tag. The AAD binds the transcript, the sender's role, the counter and the type. The
     * method returns silently before a handshake.
     */
    @Synchronized private fun encrypted(type: Byte, plain: ByteArray) {
        if (sendKey.isEmpty() || transcript.isEmpty()) return
        // The 12-byte nonce is four zero bytes followed by the counter. Counters start at 1 and
        // never repeat within one key, because close() clears the keys whenever it resets the
        // counter.
        val n = sequence.incrementAndGet(); check(n > 0); val nonce = ByteBuffer.allocate(12).putInt(0).putLong(n).array()
        Cipher.getInstance("AES/GCM/NoPadding").run { init(Cipher.ENCRYPT_MODE, SecretKeySpec(sendKey, "AES"), GCMParameterSpec(128, nonce)); updateAAD("$transcript|${if (host) "host" else "join"}|$n|$type".toByteArray()); rawSend(ByteBuffer.allocate(10 + plain.size + 16).put(1).put(type).putLong(n).put(doFinal(plain)).array()) }
    }

    private fun decode(bytes: ByteArray) {
        // 26 bytes is the smallest frame: a 10-byte header with an empty payload and a 16-byte
        // tag.
        if (receiveKey.isEmpty() || bytes.size < 26) return
        val input = ByteBuffer.wrap(bytes); require(input.get() == 1.toByte()); val type = input.get(); val n = input.long
        // Stale or repeated counters are dropped before decryption, so reordered older frames are
        // discarded along with replays.
        if (n <= lastReceived || n <= 0) return; val encrypted = ByteArray(input.remaining()); input.get(encrypted)
        val nonce = ByteBuffer.allocate(12).putInt(0).putLong(n).array()
        // Uses the peer's role in the AAD. A tag mismatch makes doFinal throw, so the state below
        // only advances for authentic frames.
        val plain = Cipher.getInstance("AES/GCM/NoPadding").run { init(Cipher.DECRYPT_MODE, SecretKeySpec(receiveKey, "AES"), GCMParameterSpec(128, nonce)); updateAAD("$transcript|${if (host) "join" else "host"}|$n|$type".toByteArray()); doFinal(encrypted) }
        lastReceived = n; lastPacketAt = System.currentTimeMillis()
        when (type.toInt()) {
            // A confirmation counts only if it carries this exact transcript.
            1 -> if (String(plain) == transcript) update { it.copy(peerConfirmed = true, message = if (it.localConfirmed) "双方已确认，可以轮流按住说话" else "对方已确认，请核对验证码") }
            // Audio is half-duplex: frames are discarded while this side is capturing. When the
            // queue is full, the oldest frame is removed to make room.
            2 -> if (!_state.value.ready || capturing || plain.size != FRAME_BYTES) Unit else {
                lastAudioAt = System.currentTimeMillis(); if (!audioQueue.offer(plain)) { audioQueue.poll(); audioQueue.offer(plain) }
                update { it.copy(receiving = true, message = "对方正在讲话") }
            }
            3 -> update { it.copy(receiving = false, message = "对方已松开，可以按住说话") }
            // Answers a ping with type 5. Type 5 has no branch of its own, because its only job is
            // the lastPacketAt refresh above.
            4 -> encrypted(5, ByteArray(0))
        }
    }

    @Synchronized
    fun localPeer(): LocalPeerKeys? = if (!_state.value.ready || peer == null) null else LocalPeerKeys(peer!!.address, transcript, sendKey.copyOf(), receiveKey.copyOf())

    fun confirm() {
        scope.launch {
            // Sends the confirmation three times, 300 ms apart, because UDP may drop any one of
            // them. Before a handshake, encrypted() sends nothing.
            runCatching { encrypted(1, transcript.toByteArray()); update { it.copy(localConfirmed = true, message = if (it.peerConfirmed) "双方已确认，可以轮流按住说话" else "等待对方确认") }; repeat(2) { delay(300); encrypted(1, transcript.toByteArray()) } }
        }
    }

    fun startTalking() {
        if (!_state.value.ready || capturing || captureJob?.isActive == true) return
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            update { it.copy(message = "请先允许麦克风") }; return
        }
        // Clears queued incoming audio so it is not played after this side finishes talking.
        capturing = true; update { it.copy(message = "正在对讲，松开停止（最多 30 秒）", receiving = false, talking = true) }; audioQueue.clear()
        captureJob = scope.launch {
            var recorder: AudioRecord? = null
            try {
                val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // Asks for at least 8 frames of recorder buffer (5,120 bytes) or the platform
                // minimum, whichever is larger.
                recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minimum, FRAME_BYTES * 8))
                check(recorder.state == AudioRecord.STATE_INITIALIZED) { "麦克风初始化失败" }
                recorder.startRecording(); val start = System.currentTimeMillis(); val frame = ByteArray(FRAME_BYTES)
                while (isActive && capturing && System.currentTimeMillis() - start < 30_000) {
                    var offset = 0
                    // Keeps reading until a full 640-byte frame is assembled. If capturing stops
                    // partway, the partial frame is not sent.
                    while (offset < FRAME_BYTES && capturing) { val n = recorder.read(frame, offset, FRAME_BYTES - offset); if (n <= 0) throw IllegalStateException("录音中断"); offset += n }
                    if (offset == FRAME_BYTES) encrypted(2, frame)
                }
            } catch (_: SecurityException) { update { it.copy(message = "麦克风权限已关闭") } }
            catch (exception: Exception) { update { it.copy(message = "对讲失败：${exception.message}") } }
            finally { capturing = false; runCatching { recorder?.stop() }; recorder?.release(); update { it.copy(talking = false) }; runCatching { encrypted(3, ByteArray(0)) } }
        }
    }

    /**
     * Only clears the flag. The capture coroutine stops after its current read, and its finally
     * block does the cleanup and the release notice.
     */
    fun stopTalking() { capturing = false; update { it.copy(talking = false, message = "已松开，等待对方讲话") } }

    private suspend fun playback(currentGeneration: Long) {
        var track: AudioTrack? = null
        try {
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 8))
                .setTransferMode(AudioTrack.MODE_STREAM).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build()
            track.play()
            while (currentCoroutineContext().isActive && running && generation == currentGeneration) {   // 检查世代
                // The 100 ms poll timeout lets the loop recheck the generation and running.
                // Blocking writes pace playback at the track's rate.
                val audio = audioQueue.poll(100, TimeUnit.MILLISECONDS); if (audio != null && !capturing) track.write(audio, 0, audio.size, AudioTrack.WRITE_BLOCKING)
            }
        } catch (_: Exception) { if (running) update { it.copy(message = "无法播放对讲音频") } }
        finally { runCatching { track?.stop() }; track?.release() }
    }

    @Synchronized fun close() {
        // Incrementing first makes loops from the old session fail their generation check even
        // before the scope cancellation reaches them.
        generation += 1
        running = false; capturing = false; socket?.close(); socket = null; scope.cancel(); audioQueue.clear()
        // Zeroes the old key arrays before dropping them and resets counters and state, so a later
        // start() begins a fresh handshake with no leftover keys.
        sendKey.fill(0); receiveKey.fill(0); sendKey = ByteArray(0); receiveKey = ByteArray(0); pair = null; peer = null; transcript = ""; remoteHello = ""; sequence.set(0); lastReceived = 0; _state.value = IntercomState()
    }
}
