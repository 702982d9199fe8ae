/*
 * Stand-in for the chat server's in-app inbox (站内信) and official support endpoints: the notices
 * each account receives, and the support thread with its uploaded files.
 */
package com.synonix.server

import java.net.URLConnection
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The inbox (list, read, read-all, hide) and support (messages, files, file). */
class InboxRoutes(private val server: ChatServer) {
    /** Notices per account key, newest last; a hidden notice is removed. */
    val notices = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** The support thread's messages per account key. */
    val threads = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Support files by id: {id, name, mime, size, owner} and the bytes. */
    val files = ConcurrentHashMap<String, Pair<JSONObject, ByteArray>>()
    @Volatile var staffOnline = false

    init {
        server.route("inbox") {
            val all = mine(me).toList().reversed()
            val shown = if (query["filter"] == "unread") all.filter { it.optString("readAt").isBlank() } else all
            val size = (query["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
            val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            JSONObject().put("messages", JSONArray(shown.drop((page - 1) * size).take(size))).put("page", page)
                .put("hasMore", shown.size > page * size).put("unreadCount", unread(me))
        }
        server.route("inbox/read") {
            val caller = me
            val notice = mine(caller).firstOrNull { it.getString("id") == param("id") } ?: throw Failure(404, "这条通知已不存在")
            if (notice.optString("readAt").isBlank()) notice.put("readAt", Instant.now().toString())
            JSONObject().put("readAt", notice.getString("readAt")).put("unreadCount", unread(caller))
        }
        server.route("inbox/read-all") {
            val now = Instant.now().toString()
            mine(me).filter { it.optString("readAt").isBlank() }.forEach { it.put("readAt", now) }
            null
        }
        server.route("inbox/hide") {
            val id = param("id")
            if (!mine(me).removeIf { it.getString("id") == id }) throw Failure(404, "消息不存在")
            null
        }
        server.route("support/messages") {
            val caller = me
            val thread = threads.getOrPut(key(caller)) { mutableListOf() }
            if (method == "POST") synchronized(thread) {
                val requestId = param("clientRequestId")
                if (thread.none { it.optString("clientRequestId") == requestId }) {
                    val ids = body.optJSONArray("fileIds") ?: JSONArray()
                    val attached = (0 until ids.length()).map { files[ids.getString(it)]?.takeIf { f -> f.first.getString("owner") == key(caller) }?.first ?: throw Failure(404, "附件不存在") }
                    if (body.optString("text").isBlank() && attached.isEmpty()) throw Failure(400, "留言内容不能为空")
                    thread += message("me", body.optString("text"), attached).put("clientRequestId", requestId)
                        .also { m -> body.optJSONObject("diagnostic")?.let { m.put("diagnostic", it) } }
                }
            }
            JSONObject().put("thread", thread(caller)).put("inboxUnread", unread(caller)).put("staffOnline", staffOnline)
        }
        server.route("support/files") {
            val caller = me
            val requestId = param("requestId")
            files.values.firstOrNull { it.first.optString("requestId") == requestId && it.first.getString("owner") == key(caller) }
                ?.let { return@route JSONObject().put("file", it.first) }
            if (bytes.size > 10 * 1024 * 1024) throw Failure(413, "单个附件不能超过10 MB")
            JSONObject().put("file", store(key(caller), param("name"), bytes).put("requestId", requestId))
        }
        server.route("support/file") {
            val file = files[param("id")]?.takeIf { it.first.getString("owner") == key(me) } ?: throw Failure(404, "附件不存在")
            file.second
        }
    }

    /**
     * Puts a notice in an account's inbox, as the other areas do for what they tell a user (friend
     * requests, moment likes and comments, moment private messages, support replies).
     */
    fun post(to: String, type: String, title: String, content: String, sender: Account? = null): JSONObject =
        JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).put("title", title).put("content", content)
            .put("senderAccount", sender?.account.orEmpty()).put("senderName", sender?.nickname.orEmpty())
            .put("createdAt", Instant.now().toString()).put("readAt", "")
            .also { notices.getOrPut(to.lowercase()) { java.util.Collections.synchronizedList(mutableListOf()) } += it }

    /** Plays the support staff: answers an account's thread, with a file if given, and tells its inbox. */
    fun reply(to: String, text: String, name: String? = null, bytes: ByteArray = ByteArray(0)) {
        val attached = listOfNotNull(name?.let { store(to.lowercase(), it, bytes) })
        threads.getOrPut(to.lowercase()) { mutableListOf() } += message("official", text, attached)
        post(to, "support", "技术支持回复了你的留言", text)
    }

    private fun store(owner: String, name: String, bytes: ByteArray): JSONObject {
        val file = JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("size", bytes.size)
            .put("mime", URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream").put("owner", owner)
        files[file.getString("id")] = file to bytes
        return file
    }

    private fun message(sender: String, text: String, attached: List<JSONObject>) = JSONObject().put("id", UUID.randomUUID().toString())
        .put("sender", sender).put("text", text).put("files", JSONArray(attached)).put("createdAt", Instant.now().toString())

    private fun thread(caller: Account) = JSONObject().put("messages", JSONArray(threads[key(caller)].orEmpty().toList()))

    private fun mine(caller: Account) = notices.getOrPut(key(caller)) { java.util.Collections.synchronizedList(mutableListOf()) }

    private fun unread(caller: Account) = mine(caller).count { it.optString("readAt").isBlank() }

    private fun key(account: Account) = account.account.lowercase()
}
