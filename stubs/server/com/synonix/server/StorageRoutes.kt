/* Stand-in for the chat server's attachment storage endpoints: each account's uploads, their summary and their two-step clearing. */
package com.synonix.server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class StorageRoutes(private val server: ChatServer) {
    /** The one-time confirmation token that each account's last summary issued. */
    private val confirmations = ConcurrentHashMap<String, String>()

    init {
        server.route("files/storage-summary") {
            val caller = me
            val token = UUID.randomUUID().toString().also { confirmations[caller.account.lowercase()] = it }
            JSONObject().put("count", uploads(caller).size).put("bytes", bytes(caller)).put("confirmationToken", token)
        }
        server.route("files/clear-storage") {
            val caller = me
            if (!body.optBoolean("receivedConfirmed") || !body.optBoolean("irreversibleConfirmed")) throw Failure(400, "请确认已完全接收附件并理解无法恢复")
            // The token is used up by any attempt, so a second clearing needs a new summary.
            if (confirmations.remove(caller.account.lowercase()) != param("confirmationToken")) throw Failure(409, "确认已失效，请重新确认")
            val removed = uploads(caller).count { server.conversationRoutes.transfers.remove(it.id) != null }
            JSONObject().put("ok", true).put("removed", removed).put("cleanupPending", false)
        }
    }

    /** The attachments this account uploaded whose content the server still holds. */
    fun uploads(account: Account) = server.conversationRoutes.transfers.values.filter { it.owner == account.account.lowercase() && it.chunks.isNotEmpty() }

    fun bytes(account: Account): Long = uploads(account).sumOf { transfer -> transfer.chunks.values.sumOf { it.size.toLong() } }
}
