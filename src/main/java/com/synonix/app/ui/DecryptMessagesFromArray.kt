/*
 * Walks a JSON array of messages in order and decrypts each encrypted one for the current user,
 * collecting the objects into a new list.
 */
package com.synonix.app.ui

import androidx.compose.runtime.State
import com.synonix.app.data.E2EEMessaging
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun decryptMessagesFromArray(data: JSONArray, me: State<String>): List<JSONObject> {
    val messages = mutableListOf<JSONObject>()
    for (index in 0 until data.length()) {
        val item = data.getJSONObject(index)
        if (E2EEMessaging.isEncrypted(item)) {
            val encryptedData = item.getJSONObject("encrypted")
            val decryptedText = E2EEMessaging.decrypt(encryptedData, me.value)
            // On a null result the object is still added, keeping its encrypted field.
            if (decryptedText != null) {
                item.put("content", decryptedText).remove("encrypted")
            }
        }
        messages.add(item)
    }
    return messages
}
