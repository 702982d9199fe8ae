/*
 * Stores and reads attachments as encrypted files made of a plain JSON header followed by sealed
 * chunks, each file kept under a per-account folder. prepare streams a source Uri into a staged
 * file, writing the chunks first and the header last, once the totals are known. header and
 * metadata read that header back, and canDownload gates materialize, which decrypts a whole file
 * into a cache folder. decryptStream, protectedImage and openInput decrypt lazily, one chunk at a
 * time. Every chunk and the metadata use the same key and nonce prefix, told apart only by their
 * index.
 */
package com.synonix.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Streaming codec for v2 encrypted files: magic, a JSON header of up to 16 KB, then
// length-prefixed AES-GCM sealed chunks starting at a fixed offset for random access.
object SecureFile {
    private val MAGIC = "ZJFILE02".toByteArray()
    private const val HEADER = 16_384
    const val CHUNK = 1_048_576
    /**
     * Header length is 8 + 4 + 16384, so chunk data always starts at byte 16396, whatever the real
     * JSON size. This lets prepare write chunks before the header exists.
     */
    const val DATA_OFFSET = 8L + 4L + HEADER
    const val MAX_SERVER_PLAIN = 999_934_464L

    fun safeName(name: String): String {
        // Any character that is not a letter, digit, dot, underscore, space or hyphen becomes "_",
        // so path separators can never reach a file name.
        val clean = name.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").ifBlank { "attachment" }
        val out = StringBuilder(); var bytes = 0
        // Cuts at 160 encoded bytes without splitting a code point. For example, at 159 bytes a
        // 3-byte character would make 162, so the loop stops there.
        for (cp in clean.codePoints().toArray()) {
            val s = String(Character.toChars(cp)); val n = s.toByteArray().size
            if (bytes + n > 160) break; out.append(s); bytes += n
        }
        return out.toString().ifBlank { "attachment" }
    }
    fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    fun bytes(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
    /**
     * Folder name is the first 12 digest bytes as 24 hex characters, so account strings never
     * appear on disk.
     */
    private fun bucket(account: String): String = MessageDigest.getInstance("SHA-256")
        .digest(account.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
    fun directory(context: Context, account: String): File =
        File(context.filesDir, "secure-files/" + bucket(account)).apply { mkdirs() }
    fun cached(context: Context, account: String, id: String): File {
        // The id may hold only 1 to 100 letters, digits, underscores or hyphens. Anything else
        // throws before a path is built.
        require(Regex("^[A-Za-z0-9_-]{1,100}$").matches(id)); return File(directory(context, account), "$id.zjf")
    }

    fun header(file: File): JSONObject = RandomAccessFile(file, "r").use {
        val m = ByteArray(8); it.readFully(m)
        // Magic and length are checked with check, so a foreign or truncated file fails with
        // IllegalStateException rather than parsing garbage.
        check(m.contentEquals(MAGIC)); val n = it.readInt(); check(n in 1..HEADER)
        JSONObject(String(ByteArray(n).also(it::readFully)))
    }

    fun writeHeader(out: RandomAccessFile, header: JSONObject) {
        // Because of the size limit, the header can never overwrite the chunk area at DATA_OFFSET.
        // Syncing makes the header durable once the chunks are already written.
        val h = header.toString().toByteArray(); require(h.size <= HEADER)
        out.seek(0); out.write(MAGIC); out.writeInt(h.size); out.write(h); out.fd.sync()
    }

    fun crypt(encrypt: Boolean, key: ByteArray, prefix: ByteArray, index: Long, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Nonce is the 4-byte random prefix plus the 8-byte big-endian index. Index 0 is the
        // metadata and chunks use 1 to pieces, so no two seals share a nonce.
        val nonce = ByteBuffer.allocate(12).put(prefix).putLong(index).array()
        cipher.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // Binding the index into the authenticated data makes a chunk that was moved or swapped
        // fail decryption.
        cipher.updateAAD("SynoNix secure-file v2|$index".toByteArray())
        return cipher.doFinal(data)
    }
    fun localKey(header: JSONObject): ByteArray = bytes(TokenVault.decode(header.getString("localKey")))
    fun metadata(header: JSONObject, key: ByteArray = localKey(header)): JSONObject {
        val prefix = bytes(header.getString("noncePrefix"))
        // Metadata is sealed with index 0, the slot that the chunk numbering skips.
        val json = crypt(false, key, prefix, 0, bytes(header.getString("meta")))
        return JSONObject(String(json))
    }

    suspend fun prepare(context: Context, uri: Uri, account: String, original: Boolean,
                        maxBytes: Long = MAX_SERVER_PLAIN, allowDownload: Boolean = true, onProgress: (Long) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            var sourceName = if (uri.scheme == "file") File(uri.path ?: "").name else "附件"
            // The display name lookup is best effort. Any failure keeps the file-path name or the
            // fallback name.
            runCatching { context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) sourceName = c.getString(0) ?: sourceName } }
            var sourceMime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val resized = if (original) null else ImageSizing.smallPhoto(context, uri)
            // When a smaller image was produced, its file replaces the source, and the name and
            // MIME type are rewritten to JPEG.
            val stream = resized?.let { sourceName = sourceName.substringBeforeLast('.', sourceName) + ".jpg"; sourceMime = "image/jpeg"; FileInputStream(it) }
                ?: context.contentResolver.openInputStream(uri) ?: throw IOException("无法读取文件")
            val temp = try { File.createTempFile("staged-", ".zjf", directory(context, account)) } catch (error: Exception) { stream.close(); resized?.delete(); throw error }
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
            val prefix = ByteArray(4).also { SecureRandom().nextBytes(it) }
            var total = 0L; var pieces = 0
            try {
                stream.use { input -> RandomAccessFile(temp, "rw").use { out ->
                    out.seek(DATA_OFFSET)
                    do {
                        currentCoroutineContext().ensureActive()
                        // Each pass fills a full 1 MiB buffer, because read may return fewer bytes
                        // than asked.
                        val plain = ByteArray(CHUNK); var filled = 0
                        while (filled < plain.size) {
                            val n = input.read(plain, filled, plain.size - filled); if (n < 0) break; filled += n
                        }
                        // An empty source still yields one empty chunk, since the break needs
                        // pieces > 0. A 2 MiB source gives two full chunks, then the third pass
                        // reads 0 bytes and stops.
                        if (filled == 0 && pieces > 0) break
                        // The limit is checked before sealing, so an oversize source aborts
                        // without writing that chunk.
                        total += filled; if (total > maxBytes) throw IOException("文件超过大小上限")
                        val sealed = crypt(true, key, prefix, pieces + 1L, plain.copyOf(filled))
                        out.writeInt(sealed.size); out.write(sealed); pieces++; onProgress(total)
                    } while (filled >= CHUNK)
                    val meta = JSONObject().put("allowDownload", allowDownload)
                        .put("name", sourceName.take(180)).put("mime", sourceMime).put("size", total)
                        .put("quality", if (resized != null) "small" else "original")
                    // allowDownload is stored both in plain text and inside the sealed metadata.
                    // canDownload requires both.
                    val header = JSONObject().put("version", 2).put("allowDownload", allowDownload)
                        .put("fileBytes", total).put("pieces", pieces).put("noncePrefix", b64(prefix))
                    header.put("meta", b64(crypt(true, key, prefix, 0, meta.toString().toByteArray())))
                    header.put("localKey", TokenVault.encode(b64(key)))
                    writeHeader(out, header)
                } }
            } catch (error: Exception) { temp.delete(); throw error } finally { key.fill(0); resized?.delete() }
            temp
        }

    /**
     * A missing flag counts as allowed in both places.
     */
    fun canDownload(header: JSONObject): Boolean = header.optBoolean("allowDownload", true) &&
        metadata(header).optBoolean("allowDownload", true)

    suspend fun protectedImage(file: File, edge: Int = 600): Bitmap? = withContext(Dispatchers.IO) {
        val h = header(file)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decryptStream(file, h).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
        var sample = 1
        // Halves until the longest side fits. For 4000x3000 and edge 600, sample goes 1, 2, 4,
        // then 8, giving 500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > edge) sample *= 2
        // Decrypts the file a second time, because the first stream was consumed by the bounds
        // pass. This decode may still return null.
        decryptStream(file, h).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    suspend fun materialize(context: Context, file: File): Pair<File, String> = withContext(Dispatchers.IO) {
        val h = header(file); check(canDownload(h)) { "此附件禁止下载、另存及外部打开" }
        val key = localKey(h); val meta = metadata(h, key)
        val dir = File(context.cacheDir, "attachment-open").apply { mkdirs() }
        // Opened copies older than 15 minutes are purged before a new one is written.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 15 * 60_000) it.delete() }
        val target = File(dir, "${file.nameWithoutExtension.take(48)}-${safeName(meta.getString("name"))}")
        try {
            // A file of the same name and the recorded plaintext length is reused without
            // decrypting. The finally block still clears the key.
            if (target.exists() && target.length() == meta.getLong("size")) return@withContext target to meta.getString("mime")
            RandomAccessFile(file, "r").use { input ->
                input.seek(DATA_OFFSET)
                FileOutputStream(target).use { out ->
                    var written = 0L
                    repeat(h.getInt("pieces")) { index ->
                        currentCoroutineContext().ensureActive()
                        // A sealed chunk is its plaintext plus a 16-byte tag, so valid lengths run
                        // from 16 (empty) to CHUNK + 16.
                        val n = input.readInt(); check(n in 16..CHUNK + 16)
                        val sealed = ByteArray(n).also(input::readFully)
                        val plain = crypt(false, key, bytes(h.getString("noncePrefix")), index + 1L, sealed)
                        out.write(plain); written += plain.size
                    }
                    // A length mismatch deletes the partial output through the catch below.
                    if (written != meta.getLong("size")) throw IllegalStateException("附件长度不一致")
                }
            }
            target to meta.getString("mime")
        } catch (error: Exception) { target.delete(); throw error } finally { key.fill(0) }
    }

    /** The plain content of an encrypted file, decrypted chunk by chunk as it is read. */
    fun openInput(file: File): InputStream = decryptStream(file, header(file))

    /**
     * Holds the decrypted chunk in buffer. The next chunk is read and opened only when position
     * reaches its end.
     */
    internal fun decryptStream(file: File, header: JSONObject): InputStream = object : InputStream() {
        private val input = RandomAccessFile(file, "r").apply { seek(DATA_OFFSET) }
        private val key = localKey(header); private val prefix = bytes(header.getString("noncePrefix"))
        private var index = 0; private var buffer = ByteArray(0); private var position = 0
        override fun read(): Int {
            val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 255
        }
        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            // A loop rather than an if, so that an empty chunk (16 sealed bytes) is skipped
            // instead of returning 0.
            while (position >= buffer.size) {
                buffer.fill(0)
                if (index >= header.getInt("pieces")) return -1
                val n = input.readInt(); check(n in 16..CHUNK + 16)
                val sealed = ByteArray(n).also(input::readFully)
                // Pre-increment makes the first chunk use index 1, matching prepare.
                buffer = crypt(false, key, prefix, (++index).toLong(), sealed)
                position = 0
            }
            val n = minOf(length, buffer.size - position)
            System.arraycopy(buffer, position, target, offset, n); position += n; return n
        }
        // Closing clears the key copy and the last plaintext before releasing the file.
        override fun close() { key.fill(0); buffer.fill(0); input.close() }
    }
}
