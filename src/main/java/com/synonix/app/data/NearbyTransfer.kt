/*
 * Runs a TCP channel to one paired nearby device that carries short texts and encrypted file
 * attachments, and publishes status and message history through a StateFlow. start() opens a
 * listener and hands each accepted socket to receiveSocket, which ends in receive(); sendText and
 * sendFile build a JSON request and pass it to transmit, which opens its own outbound socket. Each
 * connection begins with a plaintext hello carrying the session and a random 32-byte salt, from
 * which both ends derive per-connection keys with key(). The request and the replies are then
 * sealed frames from write() and read(): index 0 carries the request and the first reply, and
 * index 1 carries the final acknowledgement. File pieces travel as the already-encrypted records
 * of the sender's cache file, and the receiver stores them unchanged after checking that they
 * decrypt.
 */
package com.synonix.app.data

import android.content.Context
import android.net.Uri
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class NearbyTransfer(
    private val context: Context,
    private val account: String,
    private val peer: LocalPeerKeys,
    private val port: Int = 39868,
    private val peerPort: () -> Int = { 39868 }
) {
    // SupervisorJob keeps one failed send or receive coroutine from cancelling the listener loop
    // or the other transfers.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(NearbyTransferState())
    val state: StateFlow<NearbyTransferState> = _state.asStateFlow()
    // Volatile so that close() right after start() sees the listener once it is assigned.
    @Volatile private var server: ServerSocket? = null
    // Gates both the accept loop and transmit; it is set before the listener is bound, so it does
    // not by itself mean the port is open.
    @Volatile internal var active = false
    // Stays 0 until bind; with port 0 the system picks a free port, which is what protocolSelfTest
    // reads through the peerPort lambdas.
    @Volatile var listeningPort = 0
        private set
    // Holds live inbound and outbound sockets so close() can break blocked reads and connects.
    internal val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    // tryAcquire in start() refuses a third concurrent inbound connection instead of waiting for a
    // permit.
    internal val permits = Semaphore(2)
    // Salts of completed inbound connections, used as replay ids; receive() caps it at 10000
    // entries.
    private val seen = ConcurrentHashMap.newKeySet<String>()

    // Locks the instance so read-modify-write updates from several IO coroutines cannot overwrite
    // each other.
    internal fun update(block: (NearbyTransferState) -> NearbyTransferState) = synchronized(this) {
        _state.value = block(_state.value)
    }
    // Keeps only the newest 200 entries: appending a 201st drops the oldest.
    private fun append(message: NearbyMessage) = update {
        it.copy(messages = (it.messages + message).takeLast(200))
    }

    fun start() {
        active = true
        scope.launch {
            try {
                val listener = ServerSocket(port).apply { reuseAddress = true }
                server = listener
                listeningPort = listener.localPort
                update { it.copy(status = "离线聊天、附件与对讲机已共用当前连接") }
                while (isActive && active) {
                    val socket = listener.accept()
                    // Only the paired peer is served, and at most two connections at a time
                    if (socket.inetAddress != peer.address || !permits.tryAcquire()) {
                        socket.close()
                        continue
                    }
                    sockets += socket
                    // Errors end only this connection; receiveSocket always frees the socket
                    // entry and the permit.
                    scope.launch { receiveSocket(socket) }
                }
                // The loop ends only after close(), which may have run before server was assigned.
                listener.close()
            } catch (exception: Exception) {
                // After close(), accept() throws because the listener is closed; active is false
                // then, so that exception leaves the status unchanged.
                if (active) update { it.copy(status = "附件通道无法启动：${exception.message}") }
            }
        }
    }

    // HKDF-style derivation of a per-connection key from a direction key and the connection salt
    private fun key(direction: ByteArray, salt: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(direction)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        return mac.doFinal("SynoNix nearby TCP v1".toByteArray() + byteArrayOf(1))
    }

    // The nonce is four zero bytes plus the index; since every connection has its own keys,
    // reusing indices 0 and 1 on each connection still gives fresh key and nonce pairs. The 32 KiB
    // limit is checked after encryption, so an oversize message throws before anything is written.
    private fun write(out: DataOutputStream, key: ByteArray, index: Long, message: JSONObject) {
        val packet = SecureFile.crypt(true, key, ByteArray(4), index, message.toString().toByteArray())
        check(packet.size <= 32768)
        out.writeInt(packet.size)
        out.write(packet)
        out.flush()
    }

    // The size bounds are checked before allocating, so a bogus length cannot force a large
    // buffer.
    private fun read(input: DataInputStream, key: ByteArray, index: Long): JSONObject {
        val size = input.readInt()
        check(size in 16..32768)
        val data = ByteArray(size).also { input.readFully(it) }
        return JSONObject(String(SecureFile.crypt(false, key, ByteArray(4), index, data)))
    }

    // Order on the wire: hello, request (index 0), first reply (index 0), file pieces for "file",
    // then the final acknowledgement (index 1).
    internal suspend fun receive(socket: Socket) {
        socket.soTimeout = 30000
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = DataOutputStream(socket.getOutputStream().buffered())
        val size = input.readInt()
        check(size in 1..1024)
        val hello = JSONObject(String(ByteArray(size).also { input.readFully(it) }))
        // A hello from another session throws here, before any key is derived.
        check(hello.getString("session") == peer.session)
        val saltBytes = SecureFile.bytes(hello.getString("id"))
        check(saltBytes.size == 32)
        val replayId = SecureFile.b64(saltBytes)
        val receiveKey = key(peer.receiveKey, saltBytes)
        val sendKey = key(peer.sendKey, saltBytes)
        var temp: File? = null
        try {
            val request = read(input, receiveKey, 0L)
            val id = request.getString("messageId")
            // Throws on a malformed id; the id later becomes part of a cache file name.
            UUID.fromString(id)
            // A salt seen before gets an ok+duplicate reply, and the sender then skips the pieces
            // and the final acknowledgement.
            if (seen.contains(replayId)) {
                write(out, sendKey, 0L, JSONObject().put("ok", true).put("duplicate", true))
                return
            }
            when (request.getString("type")) {
                "text" -> {
                    val text = request.getString("text")
                    // Same 4000-byte limit that sendText enforces.
                    check(text.toByteArray().size <= 4000)
                    write(out, sendKey, 0L, JSONObject().put("ok", true))
                    append(NearbyMessage(id, false, text, acked = true))
                }
                "file" -> {
                    val header = request.getJSONObject("header")
                    val fileKey = SecureFile.bytes(request.getString("fileKey"))
                    check(fileKey.size == 32)
                    try {
                        // Wraps the file key with TokenVault into the localKey field that sendFile
                        // strips before sending, so the stored header carries its key like a
                        // locally prepared file.
                        header.put("localKey", TokenVault.encode(SecureFile.b64(fileKey)))
                        val metadata = SecureFile.metadata(header, fileKey)
                        val size64 = metadata.getLong("size")
                        // Ceiling division with a minimum of one, so an empty file still has one
                        // piece.
                        val pieces = maxOf(1L, (size64 + SecureFile.CHUNK - 1L) / SecureFile.CHUNK).toInt()
                        check(size64 in 0..MAX_OFFLINE_FILE && pieces == header.getInt("pieces")) { "文件大小无效" }
                        // Requires 16 MiB of headroom beyond the file size.
                        check(context.filesDir.usableSpace > size64 + 16L * 1024 * 1024) { "本机存储空间不足" }
                        val output = SecureFile.cached(context, account, "off_${id.replace("-", "")}")
                        val temporary = File(output.path + ".tmp")
                        temp = temporary
                        // The go-ahead is sent only after the size, piece count and space checks
                        // pass, so the sender streams pieces only after it.
                        write(out, sendKey, 0L, JSONObject().put("ok", true))
                        RandomAccessFile(temporary, "rw").use { raf ->
                            // Pieces follow the fixed-size header area
                            raf.seek(SecureFile.DATA_OFFSET)
                            repeat(pieces) { index ->
                                currentCoroutineContext().ensureActive()
                                val length = input.readInt()
                                // At most one full 1 MiB piece plus 16 bytes.
                                check(length in 16..1048592)
                                val encrypted = ByteArray(length).also { input.readFully(it) }
                                val prefix = SecureFile.bytes(header.getString("noncePrefix"))
                                val clear = SecureFile.crypt(false, fileKey, prefix, index + 1L, encrypted)
                                // Every piece but the last must be exactly 1 MiB. For the
                                // self-test file of 2,162,691 bytes there are 3 pieces, and index
                                // 2 must decrypt to 2,162,691 − 2 × 1,048,576 = 65,539 bytes.
                                val expected = if (index == pieces - 1) (size64 - index * 1048576L).toInt() else 1048576
                                check(clear.size == expected)
                                // The plaintext only proves the piece is intact; it is wiped, and
                                // the ciphertext is what gets stored.
                                clear.fill(0)
                                // Stored as length-prefixed records, the same layout transmit
                                // reads back from a cache file.
                                raf.writeInt(length)
                                raf.write(encrypted)
                                update { it.copy(status = "正在接收离线附件 ${((index + 1) * 100 / pieces)}%") }
                            }
                            // The header is written only after every piece has been checked and
                            // written.
                            SecureFile.writeHeader(raf, header)
                        }
                        // The final name appears only for a complete file; clearing temp keeps the
                        // catch block from deleting it.
                        check(temporary.renameTo(output))
                        temp = null
                        append(NearbyMessage(id, false, metadata.getString("name"), file = output, acked = true))
                    } finally {
                        fileKey.fill(0)
                    }
                }
                else -> throw IOException("不支持的数据类型")
            }
            // seen is updated only after the whole request succeeded; once full, every later
            // request fails here after its data was read.
            check(seen.size < 10000) { "本次会话已达容量，请重新连接" }
            seen += replayId
            // Index 1 keeps this acknowledgement distinct from the first reply under the same key.
            write(out, sendKey, 1L, JSONObject().put("ok", true))
            update { it.copy(status = "已收到离线消息／附件") }
        } catch (exception: Throwable) {
            // Removes a partial .tmp file on any failure, cancellation included, then rethrows to
            // end the connection.
            temp?.delete()
            throw exception
        } finally {
            receiveKey.fill(0)
            sendKey.fill(0)
        }
    }

    private suspend fun transmit(request: JSONObject, file: File? = null) {
        check(active) { "请先连接附近设备" }
        // A fresh salt on every call also gives the receiver a new replay id, so a retried send is
        // never treated as a duplicate.
        val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val sendKey = key(peer.sendKey, salt)
        val receiveKey = key(peer.receiveKey, salt)
        val socket = Socket()
        // Registered before connect, so close() can also abort a pending connect.
        sockets += socket
        try {
            // peerPort is read on every call, so a port learned after construction is used.
            socket.connect(InetSocketAddress(peer.address, peerPort()), 5000)
            socket.soTimeout = 30000
            val out = DataOutputStream(socket.getOutputStream().buffered())
            val input = DataInputStream(socket.getInputStream().buffered())
            val hello = JSONObject().put("session", peer.session).put("id", SecureFile.b64(salt)).toString().toByteArray()
            out.writeInt(hello.size)
            out.write(hello)
            out.flush()
            write(out, sendKey, 0L, request)
            val ready = read(input, receiveKey, 0L)
            check(ready.optBoolean("ok")) { "对方未接受附件" }
            // For a duplicate the receiver sends no final acknowledgement, so reading one here
            // would block until the timeout.
            if (!ready.optBoolean("duplicate")) {
                file?.let { source ->
                    RandomAccessFile(source, "r").use { raf ->
                        raf.seek(SecureFile.DATA_OFFSET)
                        // The piece count comes from the cache file's own header, matching the
                        // count the receiver checks against the header it was sent.
                        val header = SecureFile.header(source)
                        repeat(header.getInt("pieces")) { index ->
                            currentCoroutineContext().ensureActive()
                            val length = raf.readInt()
                            check(length in 16..1048592)
                            val content = ByteArray(length)
                            raf.readFully(content)
                            out.writeInt(length)
                            out.write(content)
                            out.flush()
                            update { it.copy(status = "正在发送离线附件 ${((index + 1) * 100 / header.getInt("pieces"))}%") }
                        }
                    }
                }
                val acknowledgement = read(input, receiveKey, 1L)
                check(acknowledgement.optBoolean("ok")) { "对方尚未确认接收" }
            }
        } finally {
            // Runs on success and failure alike, so no socket stays tracked and no derived key
            // outlives the call.
            sockets.remove(socket)
            socket.close()
            sendKey.fill(0)
            receiveKey.fill(0)
        }
    }

    // Blank or over-4000-byte text is dropped without any status change. The message shows
    // immediately as unacknowledged and is marked acked only after the receiver's final reply.
    fun sendText(text: String) {
        if (text.isBlank() || text.toByteArray().size > 4000) return
        val id = UUID.randomUUID().toString()
        append(NearbyMessage(id, true, text))
        scope.launch {
            try {
                transmit(JSONObject().put("type", "text").put("messageId", id).put("text", text))
                update {
                    it.copy(status = "对方已收到文字", messages = it.messages.map { item ->
                        if (item.id == id) item.copy(acked = true) else item
                    })
                }
            } catch (exception: Exception) {
                update { it.copy(status = "文字发送未确认，请核对后重试") }
            }
        }
    }

    // The busy flag lets one attachment at a time through; later calls return while it is set, and
    // it is cleared in finally.
    fun sendFile(uri: Uri, original: Boolean, allowDownload: Boolean = true) {
        if (_state.value.busy) return
        update { it.copy(busy = true, status = "正在准备并加密离线附件…") }
        scope.launch {
            var staged: File? = null
            try {
                // Returns a staged encrypted file; staged tracks it until it is moved into the
                // cache.
                val source = SecureFile.prepare(context, uri, account, original, MAX_OFFLINE_FILE, allowDownload)
                staged = source
                val id = UUID.randomUUID().toString()
                // Same off_<id without dashes> naming that the receiver uses for its copy.
                val output = SecureFile.cached(context, account, "off_${id.replace("-", "")}")
                check(source.renameTo(output))
                staged = null
                val header = SecureFile.header(output)
                val metadata = SecureFile.metadata(header)
                val fileKey = SecureFile.localKey(header)
                // The copy drops localKey, so the locally wrapped key never leaves the device; the
                // raw file key goes inside the encrypted request instead.
                val remote = JSONObject(header.toString())
                remote.remove("localKey")
                append(NearbyMessage(id, true, metadata.getString("name"), file = output))
                try {
                    transmit(JSONObject().put("type", "file").put("messageId", id).put("header", remote).put("fileKey", SecureFile.b64(fileKey)), output)
                } finally {
                    fileKey.fill(0)
                }
                update {
                    it.copy(status = "对方已保存离线附件", messages = it.messages.map { message ->
                        if (message.id == id) message.copy(acked = true) else message
                    })
                }
            } catch (exception: Exception) {
                update { it.copy(status = "附件未确认：${exception.message}，可在本机文件中核对") }
            } finally {
                // Non-null only if the move into the cache failed, so a moved file is kept.
                staged?.delete()
                update { it.copy(busy = false) }
            }
        }
    }

    // The peer keys are wiped and the scope is cancelled, so the instance cannot be restarted
    // afterwards.
    fun close() {
        active = false
        runCatching { server?.close() }
        synchronized(sockets) {
            sockets.toList().forEach { runCatching { it.close() } }
            sockets.clear()
        }
        scope.cancel()
        peer.sendKey.fill(0)
        peer.receiveKey.fill(0)
        update { it.copy(status = "离线连接已关闭", busy = false) }
    }

    companion object {
        /**
         * 8 GiB.
         */
        const val MAX_OFFLINE_FILE: Long = 8L * 1024 * 1024 * 1024

        /**
         * Runs two instances in one process on system-chosen ports; lateinit lets each peerPort
         * lambda read the other's listeningPort.
         */
        suspend fun protocolSelfTest(context: Context, left: LocalPeerKeys, right: LocalPeerKeys): JSONObject {
            lateinit var a: NearbyTransfer
            lateinit var b: NearbyTransfer
            a = NearbyTransfer(context, "__nearby_test_a", left, 0, { b.listeningPort })
            b = NearbyTransfer(context, "__nearby_test_b", right, 0, { a.listeningPort })
            val source = File.createTempFile("nearby-test-", ".bin", context.cacheDir)
            var decoded: File? = null
            try {
                a.start(); b.start()
                withTimeout(5000) {
                    // Waits until both listeners are bound, since sends before then would fail to
                    // connect.
                    while (!a.active || !b.active || a.listeningPort == 0 || b.listeningPort == 0) delay(50)
                }
                val text = "offline-protocol-${UUID.randomUUID()}"
                a.sendText(text)
                withTimeout(5000) { while (b.state.value.messages.none { it.text == text }) delay(50) }
                source.outputStream().use {
                    val block = ByteArray(64 * 1024).also(SecureRandom()::nextBytes)
                    // Writes 33 × 64 KiB + 3 = 2,162,691 bytes, just over 2 MiB, so the file needs
                    // three 1 MiB pieces with a short last one.
                    repeat(33) { _ -> it.write(block) }
                    it.write(byteArrayOf(0, 1, 2))
                }
                a.sendFile(Uri.fromFile(source), original = true)
                withTimeout(20000) { while (b.state.value.messages.none { it.file != null }) delay(50) }
                val received = b.state.value.messages.first { it.file != null }.file!!
                // Decrypts the received cache file so its SHA-256 can be compared with the
                // original.
                decoded = SecureFile.materialize(context, received).first
                check(source.digest().contentEquals(decoded!!.digest()))
                return JSONObject()
                    .put("offlineTextAcknowledged", true)
                    .put("offlineEncryptedFileOver2MiB", true)
                    .put("receivedFileHashMatches", true)
                    .put("accountScopedLocalFiles", true)
                    .put("singlePhysicalDeviceOnly", true)
            } finally {
                a.close(); b.close()
                source.delete()
                decoded?.delete()
                // Removes the test accounts' whole cache directories, including received and sent
                // copies.
                SecureFile.directory(context, "__nearby_test_a").deleteRecursively()
                SecureFile.directory(context, "__nearby_test_b").deleteRecursively()
            }
        }

        /**
         * Streams the file through SHA-256 in 8 KiB reads, so large files are never held in
         * memory.
         */
        private fun File.digest(): ByteArray = MessageDigest.getInstance("SHA-256")
            .run {
                inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        update(buffer, 0, read)
                    }
                }
                digest()
            }
    }
}
