/* Stand-in for the chat server's contact endpoints: contacts and friend requests, contact cards, per-peer conversation settings and reports. */
package com.synonix.server

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ContactRoutes(server: ChatServer) {
    /** Friend requests by id: {id, from, to, kind ("friend" | "temporary"), status}. */
    val requests = ConcurrentHashMap<String, JSONObject>()
    /** Per-peer conversation settings by "me:peer". */
    val settings = ConcurrentHashMap<String, JSONObject>()
    /** Reports by id: {id, reporter, account, reason, status, ...}. */
    val reports = ConcurrentHashMap<String, JSONObject>()
    /** How many of a conversation's first messages an account cleared for itself, by "account:conversationId". */
    val cleared = ConcurrentHashMap<String, Int>()

    init {
        server.route("contacts") {
            val caller = me
            if (method == "GET") return@route JSONObject().put("contacts", server.accountRoutes.contacts(server, caller))
            val target = find(server, param("account"))
            val key = target.account.lowercase()
            val mine = caller.account.lowercase()
            if (key == mine) throw Failure(400, "不能添加自己")
            val kind = if (body.optBoolean("temporary")) "temporary" else "friend"
            if (kind == "friend" && caller.contacts.containsKey(key)) throw Failure(409, "已经是联系人")
            val answered = requests.values.firstOrNull { it["from"] == key && it["to"] == mine && it["kind"] == kind && it["status"] == "pending" }
            if (kind == "friend" && answered != null) {
                answered.put("status", "accepted")
                befriend(caller, target)
            } else ask(server, caller, target, kind)
            JSONObject().put("ok", true).put("requested", !caller.contacts.containsKey(key))
        }
        server.route("temporary-chats") {
            val target = find(server, param("target"))
            if (target === me) throw Failure(400, "不能和自己聊天")
            ask(server, me, target, "temporary")
            null
        }
        server.route("contacts/remove") {
            val peer = me.contacts.keys.firstOrNull { it == param("account").lowercase() } ?: throw Failure(404, "不是联系人")
            me.contacts.remove(peer)
            server.accounts[peer]?.contacts?.remove(me.account.lowercase())
            null
        }
        server.route("friend-requests") {
            val mine = me.account.lowercase()
            val rows = JSONArray()
            requests.values.filter { it["status"] == "pending" && (it["to"] == mine || it["from"] == mine) }.forEach {
                val incoming = it["to"] == mine
                val peer = server.accounts.getValue(it.getString(if (incoming) "from" else "to"))
                rows.put(JSONObject(it.toString()).put("account", peer.account).put("nickname", peer.nickname).put("incoming", incoming))
            }
            JSONObject().put("requests", rows)
        }
        server.route("friend-requests/respond") {
            val request = requests[param("id")]?.takeIf { it["to"] == me.account.lowercase() && it["status"] == "pending" }
                ?: throw Failure(404, "申请不存在或已处理")
            val decision = param("decision")
            request.put("status", when (decision) { "yes" -> "accepted"; "no" -> "rejected"; "temporary" -> "temporary"; else -> throw Failure(400, "未知的处理方式") })
            if (decision == "yes") befriend(me, server.accounts.getValue(request.getString("from")))
            // Accepted as a temporary chat: a private conversation that ends 24 hours from now.
            if (decision == "temporary") server.conversationRoutes.run {
                val chat = Conversation(UUID.randomUUID().toString(), listOf(me.account.lowercase(), request.getString("from")).sorted(), Instant.now().toString())
                chat.temporaryExpiresAt = server.now().plus(1, ChronoUnit.DAYS).toString()
                conversations[chat.id] = chat
                changed(chat)
            }
            null
        }
        server.route("contact-info") {
            val target = server.accounts[param("account").lowercase()] ?: throw Failure(404, "账号不存在")
            val contact = JSONObject(me.contacts[target.account.lowercase()]?.toString() ?: "{}")
                .put("account", target.account).put("displayNickname", target.nickname).put("handle", "${target.nickname}#${target.tag}")
                .put("accountType", "standard").put("profileCard", target.profileCard)
                .put("boardVersion", if (target.board.isEmpty()) "" else target.board.hashCode().toString())
            val pair = listOf(me.account.lowercase(), target.account.lowercase()).sorted()
            val chat = server.conversationRoutes.conversations.values.firstOrNull { it.participants == pair && it.group == null && !it.secure && it.temporaryExpiresAt == null }
            JSONObject().put("contact", chatDays(chat?.messages.orEmpty(), contact))
        }
        server.route("conversation-settings") {
            val key = "${me.account.lowercase()}:${param("account").lowercase()}"
            if (method == "GET") return@route JSONObject().put("settings", settings[key] ?: JSONObject())
            settings[key] = JSONObject().put("showOnline", body.optBoolean("showOnline", true)).put("readReceipts", body.optBoolean("readReceipts"))
            null
        }
        server.route("reports") {
            if (body.optString("type") == "moment") return@route server.momentRoutes.report(this)
            val account = (if (body.optString("account").isBlank() && body.has("targetId")) param("targetId") else param("account")).lowercase()
            val pending = reports.values.firstOrNull { it["reporter"] == me.account.lowercase() && it["account"] == account && it["status"] == "pending" }
            if (pending != null) {
                val updated = body.optBoolean("evidenceAuthorized") && !pending.optBoolean("evidenceAuthorized")
                if (updated) pending.put("evidenceAuthorized", true)
                return@route JSONObject().put("report", pending).put("duplicate", true).put("evidenceUpdated", updated)
            }
            val id = "R%06d".format(reports.size + 1)
            reports[id] = JSONObject(body.toString()).put("id", id).put("reporter", me.account.lowercase()).put("account", account).put("status", "pending")
            JSONObject().put("report", reports[id]).put("duplicate", false).put("evidenceUpdated", false)
        }
        server.route("messages/clear") {
            val mine = me.account.lowercase()
            val chats = server.conversationRoutes.run {
                if (body.has("conversationId")) listOf(member(param("conversationId"), me))
                else conversations.values.filter { it.participants == listOf(mine, param("account").lowercase()).sorted() }
            }
            chats.forEach { cleared["$mine:${it.id}"] = it.messages.size }
            JSONObject().put("conversationIds", JSONArray(chats.map { it.id }))
        }
    }

    /** A pending request of this kind from caller to target, unless one is already pending; the target's inbox tells of it. */
    private fun ask(server: ChatServer, caller: Account, target: Account, kind: String) {
        val mine = caller.account.lowercase()
        val key = target.account.lowercase()
        if (requests.values.any { it["from"] == mine && it["to"] == key && it["kind"] == kind && it["status"] == "pending" }) return
        val id = UUID.randomUUID().toString()
        requests[id] = JSONObject().put("id", id).put("from", mine).put("to", key).put("kind", kind).put("status", "pending")
        server.inboxRoutes.post(key, "friend-request", if (kind == "friend") "好友申请" else "临时聊天申请", caller.nickname + " 请求添加你", caller)
    }

    /** The account that an add field names: its account, e-mail, nickname#tag, or a nickname only one account has. */
    private fun find(server: ChatServer, text: String): Account {
        val name = text.trim()
        server.accounts[name.lowercase()]?.let { return it }
        val all = server.accounts.values
        all.firstOrNull { it.email.isNotBlank() && it.email.equals(name, ignoreCase = true) }?.let { return it }
        all.firstOrNull { "${it.nickname}#${it.tag}" == name }?.let { return it }
        val named = all.filter { it.nickname == name }
        if (named.size > 1) throw Failure(409, "有多位用户叫这个昵称，请输入 昵称#编号")
        return named.singleOrNull() ?: throw Failure(404, "没有找到这个用户")
    }

    private fun befriend(a: Account, b: Account) {
        val since = System.currentTimeMillis()
        a.contacts.putIfAbsent(b.account.lowercase(), JSONObject().put("addedAt", since))
        b.contacts.putIfAbsent(a.account.lowercase(), JSONObject().put("addedAt", since))
    }
}
