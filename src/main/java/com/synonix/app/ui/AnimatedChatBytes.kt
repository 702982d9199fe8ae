/*
 * Reads a chat GIF from disk, decrypting it first when flagged, and fails unless the result is at
 * most 2 MB and passes isGifBytes.
 */
package com.synonix.app.ui

import com.synonix.app.data.SecureFile
import java.io.File
import java.io.InputStream
import org.json.JSONObject

suspend fun loadAnimatedChatBytes(encrypted: Boolean, file: File, header: JSONObject): ByteArray {
    // Encrypted files are read through SecureFile's decrypting stream
    val stream = if (encrypted) {
        SecureFile.decryptStream(file, header)
    } else {
        file.inputStream()
    }
    // use closes the stream before the size and format check runs.
    return stream.use { it.limitedGifBytes() }
        .also { check(it.size <= 2 * 1024 * 1024 && isGifBytes(it)) { "此 GIF 超过 2 MB 或文件无效" } }
}
