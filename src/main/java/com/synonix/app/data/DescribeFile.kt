/*
 * Returns an attachment's metadata plus an allowDownload flag, preferring the locally cached
 * secure file's header and otherwise fetching the server record, unwrapping its key for this
 * account and decrypting the metadata with it.
 */
package com.synonix.app.data

import android.content.Context
import java.net.URLEncoder
import javax.crypto.Cipher
import org.json.JSONObject

suspend fun describeFile(context: Context, account: String, id: String, token: String): JSONObject {
    val cached = SecureFile.cached(context, account, id)
    // A cached copy skips the network entirely, so the token goes unused and the flag comes only
    // from the header.
    if (cached.exists()) {
        val header = SecureFile.header(cached)
        return SecureFile.metadata(header).put("allowDownload", SecureFile.canDownload(header))
    }
    val remote = LiveApi.request(
        "files/meta?id=${URLEncoder.encode(id, "UTF-8")}",
        token
    ).getJSONObject("attachment")
    val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
        init(Cipher.DECRYPT_MODE, AttachmentCrypto.pair(account).private, AttachmentCrypto.oaep)
    }
    val key = AttachmentCrypto.unwrap(account, remote)
    // The finally zeroes the key even when metadata decryption throws.
    return try {
        val metadata = SecureFile.metadata(remote, key)
        // Download stays allowed only if both server and metadata permit it; a missing flag counts
        // as true.
        metadata.put(
            "allowDownload",
            remote.optBoolean("allowDownload", true) && metadata.optBoolean("allowDownload", true)
        )
    } finally {
        // Wipe the unwrapped key from memory
        key.fill(0)
    }
}
