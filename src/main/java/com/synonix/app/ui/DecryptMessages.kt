/*
 * Maps each message through end-to-end decryption for the user in me, returning the same objects
 * with the plaintext put under content.
 */
package com.synonix.app.ui

import androidx.compose.runtime.State
import com.synonix.app.data.E2EEMessaging
import org.json.JSONObject

internal suspend fun decryptMessages(rawMessages: List<JSONObject>, me: State<String>): List<JSONObject> {
    return rawMessages.map { item ->
        if (E2EEMessaging.isEncrypted(item)) {
            val encryptedData = item.getJSONObject("encrypted")
            val decryptedText = E2EEMessaging.decrypt(encryptedData, me.value)
            if (decryptedText != null) {
                // This changes the caller's own object, and a null result leaves it encrypted.
                item.put("content", decryptedText).remove("encrypted")
            }
        }
        item
    }
}
