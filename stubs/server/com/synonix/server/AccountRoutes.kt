/* Stand-in for the chat server's account endpoints: accounts, sign-in, presence, contacts and their settings. */
package com.synonix.server

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AccountRoutes(server: ChatServer) {
    /** What each session's device reported (id, model, os, serial), by token. */
    val devices = ConcurrentHashMap<String, JSONObject>()

    init {
        server.route("auth/register") {
            val account = param("account").trim()
            val password = param("password")
            if (password.length < 6) throw Failure(400, "密码至少 6 位")
            val created = Account(account, password, body.optString("nickname").ifBlank { account }, body.optString("email"))
            if (server.accounts.putIfAbsent(account.lowercase(), created) != null) throw Failure(409, "账号已存在")
            JSONObject().put("ok", true).put("user", user(created))
        }
        server.route("auth/login") {
            val found = server.accounts[param("account").trim().lowercase()]
            if (found == null || found.password != param("password")) throw Failure(401, "账号或密码错误")
            val mode = body.optString("loginMode", "30days")
            val expires = when (mode) {
                "temporary" -> Instant.now().plus(1, ChronoUnit.DAYS).toString()
                "30days" -> Instant.now().plus(30, ChronoUnit.DAYS).toString()
                else -> null
            }
            val session = server.newToken(found.account.lowercase())
            body.optJSONObject("device")?.let { devices[session] = it }
            JSONObject().put("ok", true).put("token", session).put("user", user(found))
                .put("loginMode", mode).put("expiresAt", expires ?: JSONObject.NULL)
        }
        server.route("auth/me") { JSONObject().put("ok", true).put("user", user(me)) }
        server.route("auth/logout") { server.tokens.remove(token); null }
        server.route("auth/device") { me; devices[token!!] = body; null }
        server.route("capabilities") { JSONObject().put("ok", true).put("version", "stand-in").put("e2ee", true).put("encryptedText", true) }
        server.route("server/status") { JSONObject().put("ok", true).put("version", "stand-in").put("accounts", server.accounts.size).put("state", "normal") }
        server.route("presence") {
            val caller = me
            caller.lastSeen = System.currentTimeMillis()
            body.optJSONObject("deviceStatus")?.let { caller.deviceStatus = it }
            null
        }
        server.route("accounts") {
            val caller = me
            // The caller's own row comes too: the profile page reads its avatar version there.
            val own = JSONObject().put("account", caller.account).put("nickname", caller.nickname).put("online", true).put("avatarVersion", ProfileRoutes.version(caller.avatar))
            JSONObject().put("accounts", contacts(server, caller).put(own)).put("duplicatesRemoved", 0)
        }
        server.route("contact-settings") {
            val settings = me.contacts[param("account").lowercase()] ?: throw Failure(404, "不是联系人")
            for (name in listOf("remark", "starred", "blocked", "blockedUntil", "group")) if (body.has(name)) settings.put(name, body.get(name))
            null
        }
        server.route("conversation-archive") {
            if (body.optBoolean("archived")) me.archived.add(param("conversationId")) else me.archived.remove(param("conversationId"))
            null
        }
    }

    /** Makes two accounts contacts of each other, as an accepted request does. */
    fun befriend(server: ChatServer, a: String, b: String) {
        server.accounts.getValue(a.lowercase()).contacts[b.lowercase()] = JSONObject()
        server.accounts.getValue(b.lowercase()).contacts[a.lowercase()] = JSONObject()
    }

    private fun user(account: Account) =
        JSONObject().put("account", account.account).put("nickname", account.nickname).put("email", account.email)

    internal fun contacts(server: ChatServer, owner: Account) = JSONArray().apply {
        owner.contacts.forEach { (key, settings) ->
            val contact = server.accounts[key] ?: return@forEach
            put(JSONObject(settings.toString()).put("account", contact.account).put("nickname", contact.nickname).put("online", contact.online)
                .put("handle", "${contact.nickname}#${contact.tag}").put("avatarVersion", if (contact.avatar.isEmpty()) "" else contact.avatar.hashCode().toString()))
        }
    }
}
