package com.synonix.app.ui

import android.content.Context
import com.synonix.app.data.FileTransfer
import com.synonix.app.data.LiveApi
import org.json.JSONObject

/** The file keys of a group attachment ("group-attachments:<conversation id>"). */
object GroupAttachmentKeys {
    /** Returns keyId -> wrapped file key for the sender and every other member of the group. */
    suspend fun wraps(context: Context, account: String, peer: String, token: String, key: ByteArray): JSONObject {
        val id = peer.removePrefix("group-attachments:")
        val conversations = LiveApi.request("conversations", token).getJSONArray("conversations")
        val group = (0 until conversations.length()).map { conversations.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
            ?: throw IllegalStateException("群聊不存在")
        val members = group.getJSONArray("participants")
        val result = JSONObject()
        for (index in 0 until members.length()) {
            val member = members.getString(index)
            if (member.equals(account, ignoreCase = true)) continue
            val wrapped = FileTransfer.wraps(context, account, member, token, key)
            wrapped.keys().forEach { result.put(it, wrapped.get(it)) }
        }
        return result
    }
}
