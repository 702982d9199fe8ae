/*
 * Encodes and decodes the mesh wire format: a fixed header, an 8-byte sender id and optional
 * recipient id, the payload, and an optional 64-byte signature, with optional block padding used
 * for signing. framesForTransport splits oversized packets into fragment packets, which the engine
 * reassembles and decodes again. The other functions build and parse the TLV payloads carried
 * inside (announcements, private messages and files) and derive peer ids and packet ids with
 * SHA-256.
 */
package com.synonix.app.mesh

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * These are the outer packet types, read from the header's type byte. receivePacket handles
 * exactly these six values.
 */
const val TYPE_ANNOUNCE = 0x01

const val TYPE_MESSAGE = 0x02

const val TYPE_FRAGMENT = 0x20

const val TYPE_FILE_TRANSFER = 0x22

const val TYPE_NOISE_HANDSHAKE = 0x10

const val TYPE_NOISE_ENCRYPTED = 0x11

/**
 * The first byte of a decrypted Noise payload, which tells private text apart from delivery
 * receipts (NOISE_DELIVERED).
 */
const val NOISE_PRIVATE_MESSAGE = 0x01

const val NOISE_DELIVERED = 0x03

/**
 * Eight 0xFF bytes. Public messages carry this as their recipient, so the recipient flag is set on
 * them too.
 */
val BROADCAST_ID = byteArrayOf(-1, -1, -1, -1, -1, -1, -1, -1)

/**
 * alritix packet/TLV implementation.  It supports Version 1 and 2 only, uses big-endian lengths
 * and rejects packets that set the 0x04 or 0x08 flag bits.
 */
object AlritixProtocol {
    // An encoded packet above 176 bytes is cut into 120-byte pieces. With the 13-byte fragment
    // header, two 8-byte ids and the 14-byte version-1 header, one fragment packet is at most
    // 14+8+8+13+120 = 163 bytes.
    private const val FRAGMENT_DATA_SIZE = 120
    private const val FRAGMENT_HEADER_SIZE = 13
    private const val TRANSPORT_FRAME_LIMIT = 176

    // Returns null when the version is not 1 or 2, or when the payload exceeds its length field
    // (65,535 bytes for version 1, 10,485,760 for version 2).
    fun encode(packet: MeshPacket, padding: Boolean): ByteArray? = runCatching {
        require(packet.version == 1 || packet.version == 2)
        require(packet.payload.size <= if (packet.version == 1) 65_535 else 10_485_760)
        val hasSignature = packet.signature != null
        // Flag 0x01 marks a recipient and 0x02 a signature, and decodeCore reads the same bits.
        val flags = (if (packet.recipientId != null) 0x01 else 0) or (if (hasSignature) 0x02 else 0)
        // The header is 14 bytes for version 1 (version, type, TTL, 8-byte timestamp, flags,
        // 2-byte length) or 16 with a 4-byte length; sender, recipient, payload and signature
        // follow. A signed version-1 packet with a recipient and a 5-byte payload is 14+8+8+5+64 =
        // 99 bytes.
        val out = ByteBuffer.allocate(
            (if (packet.version == 1) 14 else 16) + 8 +
                (if (packet.recipientId == null) 0 else 8) + packet.payload.size + (if (hasSignature) 64 else 0)
        ).order(ByteOrder.BIG_ENDIAN)
        out.put(packet.version.toByte()).put(packet.type.toByte()).put(packet.ttl.toByte())
            .putLong(packet.timestamp).put(flags.toByte())
        if (packet.version == 1) out.putShort(packet.payload.size.toShort()) else out.putInt(packet.payload.size)
        // copyOf(8) pads short ids with zeros and cuts long ones, so the width stays fixed.
        out.put(packet.senderId.copyOf(8))
        packet.recipientId?.let { out.put(it.copyOf(8)) }
        out.put(packet.payload)
        packet.signature?.let { out.put(it.copyOf(64)) }
        out.array().let { if (padding) pad(it) else it }
    }.getOrNull()

    /** Signing excludes the mutable TTL and the signature itself. */
    fun signingBytes(packet: MeshPacket): ByteArray? =
        encode(packet.copy(signature = null, ttl = 0), padding = true)

    // The raw bytes are parsed first, because unpad would cut the tail of an unpadded frame that
    // happens to end in, say, a final byte 0x01. The unpadded form is tried only when unpad
    // actually changed something.
    fun decode(bytes: ByteArray): MeshPacket? = decodeCore(bytes) ?: decodeCore(unpad(bytes)).takeUnless { bytes.contentEquals(unpad(bytes)) }

    // A fragment packet, or any packet of at most 176 bytes, travels as it is. Example: a 414-byte
    // packet becomes pieces of 120, 120, 120 and 54 bytes, each with the same random id, its
    // index, total 4 and the original type. Fragments are unsigned.
    fun framesForTransport(packet: MeshPacket): List<ByteArray> {
        val encoded = encode(packet, padding = false) ?: return emptyList()
        // Type 32 is the fragment packet type.
        if (packet.type == TYPE_FRAGMENT || encoded.size <= TRANSPORT_FRAME_LIMIT) return listOf(encoded)
        val id = ByteArray(8).also(SecureRandom()::nextBytes)
        val pieces = encoded.toList().chunked(FRAGMENT_DATA_SIZE).map { it.toByteArray() }
        // The index and total fields are 16 bits wide, which sets the 65,535-piece limit. An empty
        // list makes broadcast report failure.
        if (pieces.isEmpty() || pieces.size > 65_535) return emptyList()
        return pieces.mapIndexedNotNull { index, data ->
            val fragmentPayload = ByteBuffer.allocate(FRAGMENT_HEADER_SIZE + data.size)
                .order(ByteOrder.BIG_ENDIAN).put(id).putShort(index.toShort())
                .putShort(pieces.size.toShort()).put(packet.type.toByte()).put(data).array()
            encode(MeshPacket(type = TYPE_FRAGMENT, senderId = packet.senderId, recipientId = packet.recipientId,
                timestamp = packet.timestamp, payload = fragmentPayload, signature = null, ttl = packet.ttl),
                padding = false)
        }
    }

    // Reads the 13-byte header: an 8-byte id returned as hex, a 16-bit index and total, and a
    // 1-byte original type, followed by at least one data byte. A total outside 1..256, or an
    // index not below total, gives null.
    fun decodeFragment(payload: ByteArray): Fragment? = runCatching {
        if (payload.size < FRAGMENT_HEADER_SIZE) return null
        val input = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        val id = ByteArray(8).also(input::get)
        val index = input.short.toInt() and 0xffff
        val total = input.short.toInt() and 0xffff
        val originalType = input.get().toInt() and 0xff
        if (total !in 1..256 || index !in 0 until total) return null
        val data = ByteArray(input.remaining()).also(input::get)
        if (data.isEmpty()) return null
        Fragment(id.joinToString("") { "%02x".format(it) }, index, total, originalType, data)
    }.getOrNull()

    // The packet's length must match its header exactly, and the smallest is 22 bytes, a version-1
    // header plus the sender id. Flags 0x04 and 0x08 are refused, and a version-2 length that
    // reads as negative fails the range check.
    private fun decodeCore(bytes: ByteArray): MeshPacket? = runCatching {
        if (bytes.size < 22) return null
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val version = input.get().toInt() and 0xff
        if (version != 1 && version != 2) return null
        val type = input.get().toInt() and 0xff
        val ttl = input.get().toInt() and 0xff
        val timestamp = input.long
        val flags = input.get().toInt()
        if (flags and 0x04 != 0 || flags and 0x08 != 0) return null
        val length = if (version == 1) input.short.toInt() and 0xffff else input.int
        if (length !in 0..10_485_760) return null
        val hasRecipient = flags and 0x01 != 0
        val hasSignature = flags and 0x02 != 0
        val exact = (if (version == 1) 14 else 16) + 8 + (if (hasRecipient) 8 else 0) + length +
            if (hasSignature) 64 else 0
        if (bytes.size != exact) return null
        val sender = ByteArray(8).also(input::get)
        val recipient = if (hasRecipient) ByteArray(8).also(input::get) else null
        val payload = ByteArray(length).also(input::get)
        val signature = if (hasSignature) ByteArray(64).also(input::get) else null
        MeshPacket(version, type, sender, recipient, timestamp, payload, signature, ttl)
    }.getOrNull()

    // Returns 8 bytes, which is 16 hex characters, the length hexToBytes accepts.
    fun peerId(noisePublicKey: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(noisePublicKey).copyOf(8)

    // TTL, signature, version and recipient are not hashed, so relayed copies keep the same id.
    fun packetId(packet: MeshPacket): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(packet.senderId)
        digest.update(ByteBuffer.allocate(8).putLong(packet.timestamp).array())
        digest.update(packet.type.toByte())
        digest.update(packet.payload)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    data class Fragment(val id: String, val index: Int, val total: Int, val originalType: Int, val data: ByteArray)

    // TLVs with a one-byte type and length: 1 nickname (cut to 255 UTF-8 bytes), 2 Noise key, 3
    // signing key. "abc" with two 32-byte keys gives 2+3+2+32+2+32 = 73 bytes.
    fun announcePayload(nickname: String, noisePublicKey: ByteArray, signingPublicKey: ByteArray): ByteArray {
        val name = nickname.toByteArray(Charsets.UTF_8).take(255).toByteArray()
        return byteArrayOf(1, name.size.toByte()) + name + byteArrayOf(2, noisePublicKey.size.toByte()) +
            noisePublicKey + byteArrayOf(3, signingPublicKey.size.toByte()) + signingPublicKey
    }

    // The type byte comes first, then TLV 0 for the id and TLV 1 for the text, each with a
    // one-byte length. A 36-character UUID and a 5-byte text give 1+2+36+2+5 = 46 bytes.
    fun privateMessagePayload(id: String, content: String): ByteArray? {
        val idBytes = id.toByteArray(Charsets.UTF_8)
        val bodyBytes = content.toByteArray(Charsets.UTF_8)
        if (idBytes.size > 255 || bodyBytes.size > 255) return null
        return byteArrayOf(NOISE_PRIVATE_MESSAGE.toByte(), 0, idBytes.size.toByte()) + idBytes + byteArrayOf(1, bodyBytes.size.toByte()) + bodyBytes
    }

    // Requires the leading NOISE_PRIVATE_MESSAGE byte, a non-blank id and a body. Unknown TLV
    // types reject the whole payload, and a single trailing byte is ignored.
    fun decodePrivateMessagePayload(payload: ByteArray): PrivateMessage? = runCatching {
        if ((payload.firstOrNull()?.toInt()?.and(0xff) ?: return null) != NOISE_PRIVATE_MESSAGE) return null
        var cursor = 1
        var id: String? = null
        var body: String? = null
        while (cursor + 2 <= payload.size) {
            val type = payload[cursor++].toInt() and 0xff
            val length = payload[cursor++].toInt() and 0xff
            if (cursor + length > payload.size) return null
            val value = payload.copyOfRange(cursor, cursor + length); cursor += length
            when (type) {
                0 -> id = value.toString(Charsets.UTF_8)
                1 -> body = value.toString(Charsets.UTF_8)
                else -> return null
            }
        }
        PrivateMessage(id?.takeIf { it.isNotBlank() } ?: return null, body ?: return null)
    }.getOrNull()

    data class PrivateMessage(val id: String, val content: String)

    // Unlike private messages, unknown TLV types are skipped here, and a repeated TLV overwrites
    // the earlier one. Both keys must be 32 bytes, and the nickname must be non-blank and is cut
    // to 32 characters.
    fun decodeAnnouncement(payload: ByteArray): Announcement? = runCatching {
        var cursor = 0
        var nickname: String? = null
        var noiseKey: ByteArray? = null
        var signingKey: ByteArray? = null
        while (cursor + 2 <= payload.size) {
            val type = payload[cursor++].toInt() and 0xff
            val length = payload[cursor++].toInt() and 0xff
            if (cursor + length > payload.size) return null
            val value = payload.copyOfRange(cursor, cursor + length)
            cursor += length
            when (type) {
                1 -> nickname = value.toString(Charsets.UTF_8)
                2 -> noiseKey = value
                3 -> signingKey = value
            }
        }
        val noise = noiseKey ?: return null
        val signing = signingKey ?: return null
        if (noise.size != 32 || signing.size != 32) return null
        Announcement(nickname?.takeIf { it.isNotBlank() }?.take(32) ?: return null, noise, signing)
    }.getOrNull()
    data class Announcement(val nickname: String, val noiseKey: ByteArray, val signingKey: ByteArray)

    // TLVs with a one-byte type: 0x01 name, 0x02 size, 0x03 MIME type, 0x04 content. Content
    // chunks are joined in order and must total 1 byte to 1 MiB. A 4-byte size field, if present,
    // must equal that total.
    fun decodeFilePacket(data: ByteArray): FilePacket? = runCatching {
        var cursor = 0
        var name: String? = null
        var size: Long? = null
        var mime: String? = null
        val chunks = mutableListOf<ByteArray>()
        while (cursor < data.size) {
            if (data.size - cursor < 3) return null
            val type = data[cursor++].toInt() and 0xff
            // Content chunks (type 0x04) carry a 4-byte length, all other fields a 2-byte length.
            val length = if (type == 0x04) {
                if (data.size - cursor < 4) return null
                ByteBuffer.wrap(data, cursor, 4).order(ByteOrder.BIG_ENDIAN).int.also { cursor += 4 }
            } else {
                if (data.size - cursor < 2) return null
                (ByteBuffer.wrap(data, cursor, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff)
                    .also { cursor += 2 }
            }
            if (length < 0 || data.size - cursor < length) return null
            val value = data.copyOfRange(cursor, cursor + length); cursor += length
            when (type) {
                0x01 -> name = value.toString(Charsets.UTF_8).take(180)
                0x02 -> if (value.size == 4) size = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xffffffffL
                0x03 -> mime = value.toString(Charsets.UTF_8).take(100)
                0x04 -> chunks += value
            }
        }
        var content = byteArrayOf()
        chunks.forEach { content += it }
        if (content.isEmpty() || content.size > 1_048_576) return null
        val declaredSize = size ?: content.size.toLong()
        if (declaredSize != content.size.toLong()) return null
        FilePacket(name?.takeIf { it.isNotBlank() } ?: "alritix-file",
            declaredSize, mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream", content)
    }.getOrNull()

    data class FilePacket(val fileName: String, val fileSize: Long, val mimeType: String, val content: ByteArray)

    /** Pads to the smallest block size leaving room for 16 bytes; each pad byte holds the pad length. */
    private fun pad(data: ByteArray): ByteArray {
        // Example: 35 bytes pads to 256 with 221 bytes of value 221, and 350 bytes pads to 512
        // with 162. 700 bytes would need 324 pad bytes, too many for one byte, so it stays
        // unpadded, as does anything over 2032 bytes.
        val target = listOf(256, 512, 1024, 2048).firstOrNull { data.size + 16 <= it } ?: return data
        val amount = target - data.size
        if (amount !in 1..255) return data
        return data.copyOf(target).also { for (i in data.size until target) it[i] = amount.toByte() }
    }

    // Strips n trailing bytes when the last byte is n and all n of them equal n; otherwise the
    // input is returned unchanged.
    private fun unpad(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        val amount = data.last().toInt() and 0xff
        if (amount !in 1..data.size) return data
        return data.copyOfRange(0, data.size - amount).takeIf {
            data.copyOfRange(data.size - amount, data.size).all { b -> b == amount.toByte() }
        } ?: data
    }
}
