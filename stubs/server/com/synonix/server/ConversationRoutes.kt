/*
 * Stand-in for the chat server's conversation endpoints: conversations, messages, the change feed,
 * public keys, attachment consent and the chunked file protocol.
 */
package com.synonix.server

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** A conversation: its participants (accounts, lower case) and its messages, oldest first. */
class Conversation(val id: String, val participants: List<String>, val createdAt: String) {
    val messages = CopyOnWriteArrayList<JSONObject>()
    /** The feed cursor of its last change. */
    @Volatile var changed = 0
    var canSendMessages = true
    var temporaryExpiresAt: String? = null
    /** Set for a group chat. */
    var group: Group? = null
    /** A secure (end-to-end encrypted) conversation, kept apart from the pair's plain one. */
    var secure = false

    fun json(server: ChatServer, viewer: Account) = JSONObject().put("id", id)
        .put("participants", JSONArray(participants.map { server.accounts[it]?.account ?: it }))
        .put("type", "private").put("participantNames", JSONObject(participants.associateWith { server.accounts[it]?.nickname ?: it }))
        .put("title", participants.firstOrNull { it != viewer.account.lowercase() }?.let { server.accounts[it]?.nickname } ?: "")
        .put("unreadCount", messages.count { it.optString("sender") != viewer.account && it.isNull("readAt") })
        .put("createdAt", createdAt).put("lastMessage", messages.lastOrNull()?.let { last ->
            JSONObject(last.toString()).put("readByMe", last.optString("sender") != viewer.account && !last.isNull("readAt")) } ?: JSONObject.NULL)
        .put("archived", id in viewer.archived).put("temporary", temporaryExpiresAt != null)
        .put("temporaryExpiresAt", temporaryExpiresAt ?: JSONObject.NULL).put("canSendMessages", canSendMessages)
        .put("secure", secure).put("encrypted", secure)
        .also { server.groupRoutes.describe(this, it, viewer) }
}

/** Puts into json the days that have messages (chatDays) and the most of them in a row (longestChatStreak). */
fun chatDays(messages: List<JSONObject>, json: JSONObject): JSONObject {
    val days = messages.map { LocalDate.parse(it.getString("createdAt").take(10)) }.distinct().sorted()
    var streak = 0
    var run = 0
    days.forEachIndexed { index, day ->
        run = if (index > 0 && days[index - 1].plusDays(1) == day) run + 1 else 1
        streak = maxOf(streak, run)
    }
    return json.put("chatDays", days.size).put("longestChatStreak", streak)
}

/** An encrypted attachment upload: the files/start fields, then its chunks by index. */
class Transfer(val id: String, val owner: String, val start: JSONObject, val pieces: Int) {
    val chunks = ConcurrentHashMap<Int, ByteArray>()
    var message: JSONObject? = null
}

class ConversationRoutes(private val server: ChatServer) {
    val conversations = ConcurrentHashMap<String, Conversation>()
    /** Published public keys per account: keyId -> {keyId, publicKey, fingerprint}. */
    val keys = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    val consent = ConcurrentHashMap<String, Boolean>()
    val transfers = ConcurrentHashMap<String, Transfer>()
    private val feed = Object()
    @Volatile private var cursor = 0

    init {
        server.route("conversations") {
            val caller = me
            if (method == "GET") {
                expire()
                return@route feedAnswer(caller)
            }
            if (body.optString("type") == "group") return@route server.groupRoutes.create(this)
            val peer = server.accounts[param("account").trim().lowercase()] ?: throw Failure(404, "账号不存在")
            if (peer === caller) throw Failure(400, "不能和自己聊天")
            val pair = listOf(key(caller), key(peer)).sorted()
            val secure = body.optBoolean("encrypted")
            val found = synchronized(conversations) {
                conversations.values.firstOrNull { it.participants == pair && it.secure == secure && it.temporaryExpiresAt == null }
                    ?: conversations.values.firstOrNull { it.participants == pair && !secure && it.temporaryExpiresAt?.let(Instant::parse)?.isAfter(server.now()) == true }
                    ?: open(pair).also { it.secure = secure }
            }
            JSONObject().put("ok", true).put("conversation", found.json(server, caller))
        }
        server.route("messages") {
            val caller = me
            if (method == "GET") {
                val conversation = member(param("conversationId"), caller)
                val size = (query["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 500)
                val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                val all = server.groupRoutes.visible(conversation, caller)
                val items = all.drop((page - 1) * size).take(size).map { server.groupRoutes.view(conversation, it, caller) }
                // Where the caller's own clear left off, so its devices drop what came before.
                val hidden = conversation.messages.toList().take(server.contactRoutes.cleared["${key(caller)}:${conversation.id}"] ?: 0)
                val boundary = hidden.lastOrNull()?.let { JSONObject().put("at", it.optString("createdAt")).put("ids", JSONArray(hidden.map { m -> m.optString("id") })) }
                return@route JSONObject().put("messages", JSONArray(items)).put("total", all.size).put("page", page).put("pageSize", size).put("boundary", boundary ?: JSONObject.NULL)
            }
            val conversation = member(param("conversationId"), caller)
            if (!conversation.canSendMessages) throw Failure(403, "此会话不能再发送消息")
            val clientId = body.optString("clientMessageId")
            if (clientId.isNotBlank()) conversation.messages.firstOrNull { it.optString("clientMessageId") == clientId && it.optString("sender") == caller.account }
                ?.let { return@route JSONObject().put("ok", true).put("message", it) }
            val message = message(caller, conversation, body.optString("type", "text"), body.optString("content"))
            body.optJSONObject("encrypted")?.let { message.put("encrypted", it) }
            if (clientId.isNotBlank()) message.put("clientMessageId", clientId)
            body.optString("replyToId").takeIf { it.isNotBlank() }?.let { replyId ->
                val quoted = conversation.messages.firstOrNull { it.optString("id") == replyId } ?: throw Failure(404, "引用的消息不存在")
                message.put("replyTo", JSONObject().put("id", replyId).put("sender", quoted.optString("sender"))
                    .put("senderNickname", quoted.optString("senderNickname")).put("content", quoted.optString("content")))
            }
            JSONObject().put("ok", true).put("message", post(conversation, message))
        }
        server.route("messages/read") {
            val caller = me
            val conversation = member(param("conversationId"), caller)
            val now = Instant.now().toString()
            conversation.messages.filter { it.optString("sender") != caller.account && it.isNull("readAt") }.forEach { it.put("readAt", now) }
            server.groupRoutes.read(conversation, caller, body.optBoolean("shareReceipts", true))
            changed(conversation)
            null
        }
        server.route("updates") {
            val caller = me
            val after = query["after"]?.toIntOrNull() ?: 0
            val deadline = System.currentTimeMillis() + 1000L * (query["wait"]?.toIntOrNull() ?: 0).coerceIn(0, 30)
            val scoped = query["conversationId"]?.let { member(it, caller) }
            synchronized(feed) {
                while (true) {
                    val answer = if (scoped != null) scopedUpdate(scoped, after) else feedUpdate(caller, after)
                    val left = deadline - System.currentTimeMillis()
                    if (answer != null || left <= 0) return@route answer ?: if (scoped != null) scopedAnswer(scoped, after) else feedAnswer(caller)
                    (feed as Object).wait(left)
                }
            }
        }
        server.route("security/keys") {
            val caller = me
            if (method == "GET") {
                val account = server.accounts[param("account").trim().lowercase()] ?: throw Failure(404, "账号不存在")
                val listed = keys[key(account)]?.values?.toList().orEmpty()
                return@route JSONObject().put("keys", JSONArray(listed)).put("key", listed.lastOrNull() ?: JSONObject.NULL)
            }
            val encoded = runCatching { Base64.getMimeDecoder().decode(param("publicKey")) }.getOrNull() ?: throw Failure(400, "公钥格式错误")
            val keyId = body.optString("keyId").ifBlank { caller.account }
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it) }
            keys.getOrPut(key(caller)) { ConcurrentHashMap() }[keyId] =
                JSONObject().put("keyId", keyId).put("publicKey", Base64.getEncoder().encodeToString(encoded)).put("fingerprint", fingerprint)
            JSONObject().put("ok", true).put("fingerprint", fingerprint)
        }
        server.route("attachments/consent") {
            val caller = me
            if (method == "POST") consent[key(caller)] = body.optBoolean("accepted")
            JSONObject().put("ok", true).put("accepted", consent[key(caller)] == true).put("version", 1)
        }
        fileRoutes()
    }

    private fun fileRoutes() {
        server.route("files/start") {
            val caller = me
            val conversation = member(param("conversationId"), caller)
            val storage = param("storage")
            val limit = when (storage) { "endpoints" -> 16_777_216L; "nas" -> 999_934_464L; else -> throw Failure(400, "未知的存储方式") }
            val size = body.optLong("fileBytes", -1)
            if (size < 0 || size > limit) throw Failure(413, "附件超过大小上限")
            if (!conversation.canSendMessages) throw Failure(403, "此会话不能再发送消息")
            if (body.optJSONObject("keys")?.length() ?: 0 == 0) throw Failure(400, "缺少文件密钥")
            val transfer = Transfer(UUID.randomUUID().toString().replace("-", ""), key(caller), JSONObject(body.toString()), maxOf(1L, (size + 1_048_575L) / 1_048_576L).toInt())
            transfers[transfer.id] = transfer
            JSONObject().put("ok", true).put("id", transfer.id).put("pieces", transfer.pieces)
        }
        server.route("files/chunk") {
            val caller = me
            val transfer = transfers[param("id")] ?: throw Failure(404, "附件不存在或已过期")
            val index = param("index").toIntOrNull()?.takeIf { it in 0 until transfer.pieces } ?: throw Failure(400, "分块序号无效")
            if (method == "GET") {
                member(transfer.start.getString("conversationId"), caller)
                return@route transfer.chunks[index] ?: throw Failure(404, "分块不存在")
            }
            if (transfer.owner != key(caller) || transfer.message != null) throw Failure(403, "不能修改此附件")
            if (bytes.size !in 16..1_048_592) throw Failure(413, "分块大小无效")
            transfer.chunks[index] = bytes
            null
        }
        server.route("files/complete") {
            val caller = me
            val transfer = transfers[param("id")]?.takeIf { it.owner == key(caller) } ?: throw Failure(404, "附件不存在或已过期")
            transfer.message?.let { return@route JSONObject().put("ok", true).put("message", it) }
            if (transfer.chunks.size != transfer.pieces) throw Failure(409, "附件分块不完整")
            val conversation = member(transfer.start.getString("conversationId"), caller)
            val message = message(caller, conversation, "attachment", "[附件]").put("attachment", JSONObject().put("id", transfer.id)
                .put("version", 2).put("storage", transfer.start.getString("storage")).put("allowDownload", transfer.start.optBoolean("allowDownload", true))
                .put("expiryMode", transfer.start.optString("expiryMode", "off")))
            transfer.message = message
            JSONObject().put("ok", true).put("message", post(conversation, message))
        }
        server.route("files/cancel") {
            val caller = me
            transfers[param("id")]?.takeIf { it.owner == key(caller) && it.message == null }?.let { transfers.remove(it.id) }
            null
        }
        server.route("files/meta") {
            val caller = me
            val transfer = transfers[param("id")]?.takeIf { it.message != null } ?: throw Failure(404, "附件不存在或已过期")
            val conversation = member(transfer.start.getString("conversationId"), caller)
            val attachment = JSONObject(transfer.start.toString()).put("id", transfer.id).put("pieces", transfer.pieces)
                .put("sender", server.accounts[transfer.owner]?.account ?: transfer.owner).put("createdAt", transfer.message!!.getString("createdAt"))
                .put("version", 2).put("encryptedConversation", conversation.secure)
            attachment.remove("requestId")
            JSONObject().put("ok", true).put("attachment", attachment)
        }
        server.route("files/ack") {
            val caller = me
            val transfer = transfers[param("id")] ?: return@route null
            // A relayed (endpoints) file is dropped from the server once the recipient has it.
            if (transfer.owner != key(caller) && transfer.start.optString("storage") == "endpoints") transfer.chunks.clear()
            null
        }
    }

    private fun key(account: Account) = account.account.lowercase()

    private fun open(pair: List<String>) = Conversation(UUID.randomUUID().toString(), pair, Instant.now().toString())
        .also { conversations[it.id] = it }

    /** The conversation, if the caller takes part in it. */
    fun member(id: String, caller: Account): Conversation {
        expire()
        return conversations[id]?.takeIf { key(caller) in it.participants } ?: throw Failure(404, "会话不存在")
    }

    /** Temporary conversations past their end are gone, with their messages. */
    private fun expire() = conversations.values.removeIf { chat -> chat.temporaryExpiresAt?.let { !Instant.parse(it).isAfter(server.now()) } == true }

    fun message(sender: Account, conversation: Conversation, type: String, content: String): JSONObject = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("conversationId", conversation.id).put("sender", sender.account)
        .put("senderNickname", sender.nickname).put("type", type).put("content", content).put("createdAt", Instant.now().toString())
        .put("readAt", JSONObject.NULL)

    /** Adds a message and wakes the waiting update polls. */
    fun post(conversation: Conversation, message: JSONObject): JSONObject {
        conversation.messages.add(message)
        changed(conversation)
        return message
    }

    /** Marks a conversation changed (new, cleared or edited messages) and wakes the waiting polls. */
    fun changed(conversation: Conversation) = synchronized(feed) {
        conversation.changed = ++cursor
        (feed as Object).notifyAll()
    }

    private fun scopedUpdate(conversation: Conversation, after: Int): JSONObject? =
        if (after != conversation.messages.size) scopedAnswer(conversation, after) else null

    private fun scopedAnswer(conversation: Conversation, after: Int): JSONObject {
        val all = conversation.messages.toList()
        return JSONObject().put("reset", after > all.size).put("cursor", all.size)
            .put("conversation", JSONObject().put("id", conversation.id).put("canSendMessages", conversation.canSendMessages)
                .put("temporaryExpiresAt", conversation.temporaryExpiresAt ?: JSONObject.NULL))
            .put("messages", JSONArray(if (after > all.size) emptyList() else all.drop(after.coerceAtLeast(0))))
    }

    /** The caller's whole list, once one of its conversations changed after the cursor. */
    private fun feedUpdate(caller: Account, after: Int): JSONObject? =
        if (conversations.values.any { key(caller) in it.participants && it.changed > after }) feedAnswer(caller) else null

    /** The caller's conversations, oldest first, with the feed's cursor: the list and the feed answer alike. */
    private fun feedAnswer(caller: Account) = JSONObject().put("cursor", cursor).put("conversations",
        JSONArray(conversations.values.filter { key(caller) in it.participants }.sortedBy { it.createdAt }.map { it.json(server, caller) }))
}
