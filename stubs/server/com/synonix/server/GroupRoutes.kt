/*
 * Stand-in for the chat server's group chat endpoints: creating groups, each member's view of their
 * messages and read counts, member settings, clearing, hiding and attachments.
 */
package com.synonix.server

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** What a group conversation holds beyond its members and messages: its name and each member's own view of it. */
class Group(val name: String) {
    /** Each member's settings (savedToContacts, starredMembers, showOnline, readReceipts, addedAt, ...). */
    val settings = ConcurrentHashMap<String, JSONObject>()
    /** The members who read each message and share read receipts, by message id. */
    val readers = ConcurrentHashMap<String, MutableSet<String>>()
}

class GroupRoutes(private val server: ChatServer) {
    private val conversations get() = server.conversationRoutes

    init {
        server.route("group-settings") {
            val caller = me
            val conversation = group(param("conversationId"), caller)
            val settings = conversation.group!!.settings.getValue(key(caller))
            if (method == "POST") body.keys().forEach { if (it != "conversationId") settings.put(it, body.get(it)) }
            JSONObject().put("ok", true).put("settings", chatDays(conversation.messages, JSONObject(settings.toString())))
        }
        server.route("clear-conversation-for-user") {
            val caller = me
            val conversation = conversations.member(param("conversationId"), caller)
            server.contactRoutes.cleared["${key(caller)}:${conversation.id}"] = conversation.messages.size
            conversations.changed(conversation)
            null
        }
        server.route("hide-conversation-for-user") {
            val caller = me
            caller.archived += group(param("conversationId"), caller).id
            null
        }
        server.route("groups/") {
            val caller = me
            val conversation = group(route.removePrefix("groups/").substringBefore('/'), caller)
            val transfer = conversations.transfers[body.getJSONObject("attachment").getString("id")]
                ?.takeIf { it.start.optString("conversationId") == conversation.id } ?: throw Failure(404, "附件不存在或已过期")
            JSONObject().put("ok", true).put("message", view(conversation, transfer.message ?: throw Failure(409, "附件分块不完整"), caller))
        }
    }

    private fun key(account: Account) = account.account.lowercase()

    private fun group(id: String, caller: Account) = conversations.member(id, caller).takeIf { it.group != null } ?: throw Failure(404, "群聊不存在")

    /** POST conversations {type:"group", name, accounts}: the caller and the named accounts in a new group. */
    fun create(call: Call): JSONObject {
        val caller = call.me
        val names = call.body.optJSONArray("accounts") ?: JSONArray()
        val members = listOf(key(caller)) + (0 until names.length()).map {
            server.accounts[names.getString(it).trim().lowercase()]?.let(::key) ?: throw Failure(404, "账号不存在")
        }
        val conversation = Conversation(UUID.randomUUID().toString(), members.distinct(), Instant.now().toString())
        conversation.group = Group(call.body.optString("name").trim().ifBlank { "群聊" }).also { group ->
            members.forEach { group.settings[it] = JSONObject().put("savedToContacts", false).put("starredMembers", JSONArray()).put("showOnline", true).put("readReceipts", true).put("addedAt", System.currentTimeMillis()) }
        }
        conversations.conversations[conversation.id] = conversation
        conversations.changed(conversation)
        return JSONObject().put("ok", true).put("conversation", conversation.json(server, caller))
    }

    /** Adds the group's fields to a conversation as viewer sees it in the list. */
    fun describe(conversation: Conversation, json: JSONObject, viewer: Account) {
        val group = conversation.group ?: return
        json.put("type", "group").put("name", group.name).put("title", group.name)
            .put("participantNames", JSONObject(conversation.participants.associate { (server.accounts[it]?.account ?: it) to (server.accounts[it]?.nickname ?: it) }))
            .put("savedToContacts", group.settings[key(viewer)]?.optBoolean("savedToContacts") ?: false)
            .put("lastMessage", visible(conversation, viewer).lastOrNull()?.let { last ->
                view(conversation, last, viewer).put("readByMe", last.optString("sender") != viewer.account && !last.isNull("readAt")) } ?: JSONObject.NULL)
    }

    /** The messages viewer has not cleared for themselves. */
    fun visible(conversation: Conversation, viewer: Account): List<JSONObject> =
        conversation.messages.toList().drop(server.contactRoutes.cleared["${key(viewer)}:${conversation.id}"] ?: 0)

    /** A message as viewer sees it: its kind and text, and how many of the other members read it with receipts on. */
    fun view(conversation: Conversation, message: JSONObject, viewer: Account): JSONObject {
        val group = conversation.group ?: return message
        val read = group.readers[message.getString("id")].orEmpty().count { it != message.getString("sender").lowercase() }
        val receipts = group.settings[key(viewer)]?.optBoolean("readReceipts", true) ?: true
        return JSONObject(message.toString()).put("messageType", message.optString("type")).put("plainText", if (message.optString("type") == "text") message.optString("content") else "")
            .put("recipientCount", conversation.participants.size - 1).put("readCount", if (receipts) read else 0).put("readReceiptAvailable", receipts)
    }

    /** messages/read in a group: the reader counts for the others' messages when they share read receipts. */
    fun read(conversation: Conversation, reader: Account, share: Boolean) {
        val group = conversation.group ?: return
        if (!share || group.settings[key(reader)]?.optBoolean("readReceipts", true) == false) return
        visible(conversation, reader).filter { it.optString("sender") != reader.account }
            .forEach { group.readers.getOrPut(it.getString("id")) { ConcurrentHashMap.newKeySet() } += key(reader) }
    }
}
