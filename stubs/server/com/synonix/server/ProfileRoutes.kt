/*
 * Stand-in for the chat server's profile endpoints: the own profile (nickname, avatar, board, tags),
 * e-mail verification and the administrator's e-mail second factor, login devices, clearing all
 * history and the muted moment authors.
 */
package com.synonix.server

import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class ProfileRoutes(private val server: ChatServer) {
    /** An account's e-mail state: verified, the verification deadline (epoch ms) and the allowed login identifiers. */
    class Mail(@Volatile var verified: Boolean, @Volatile var dueAt: Long, @Volatile var loginIdentifiers: String = "both")

    /** E-mail state by account (lower case); an account starts unverified with 14 days to verify. */
    val mail = ConcurrentHashMap<String, Mail>()
    /** The last code mailed to each account (lower case), as its mailbox shows it. */
    val mailbox = ConcurrentHashMap<String, String>()
    /** Second-factor requests by account (lower case): {id, email, pending, deferredUntil}. */
    val secondFactor = ConcurrentHashMap<String, JSONObject>()
    /** Whether each account's board wants light text. */
    private val boardDark = ConcurrentHashMap<String, Boolean>()
    /** The login device limit by account. */
    private val maxDevices = ConcurrentHashMap<String, Int>()
    /** Accounts (lower case) that asked to be deleted after a long inactivity. */
    val inactivityDeletion: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        server.route("profile") {
            val caller = me
            if (method == "POST") {
                if (body.has("nickname")) caller.nickname = body.getString("nickname").trim().ifBlank { throw Failure(400, "昵称不能为空") }
                if (body.has("avatar")) caller.avatar = body.getString("avatar")
                if (body.has("board")) {
                    caller.board = body.getString("board")
                    boardDark[key(caller)] = body.optBoolean("boardDark")
                }
                body.optJSONArray("tags")?.let { tags ->
                    val list = (0 until tags.length()).map { tags.getString(it) }
                    if (list.size > 6 || list.any { it.isBlank() || it.codePointCount(0, it.length) > 16 || '#' in it }) throw Failure(400, "最多 6 个标签，每个 1–16 字，不含 #")
                    caller.profileCard.put("tags", JSONArray(list))
                }
            }
            JSONObject().put("ok", true).put("profile", profile(caller))
        }
        server.route("profile/avatar") {
            val target = server.accounts[param("account").lowercase()]?.takeIf { it.avatar.isNotEmpty() } ?: throw Failure(404, "没有头像")
            JSONObject().put("avatar", target.avatar)
        }
        server.route("profile/board") {
            val target = server.accounts[param("account").lowercase()]?.takeIf { it.board.isNotEmpty() } ?: throw Failure(404, "没有背景板")
            JSONObject().put("board", target.board).put("dark", boardDark[key(target)] == true)
        }
        emailRoutes()
        server.route("settings/device-limit") {
            val caller = me
            if (method == "POST") {
                val limit = body.getInt("max_devices").also { if (it !in 1..10) throw Failure(400, "设备数量应为 1–10") }
                maxDevices[key(caller)] = limit
                // Sessions beyond the new limit end, never the caller's own.
                sessions(caller).filter { it != token }.drop(limit - 1).forEach { server.tokens.remove(it) }
            }
            devices(caller, token)
        }
        server.route("settings/inactivity-deletion") {
            val caller = me
            if (method == "POST") if (body.getBoolean("enabled")) inactivityDeletion += key(caller) else inactivityDeletion -= key(caller)
            JSONObject().put("enabled", key(caller) in inactivityDeletion)
        }
        server.route("settings/devices/revoke") {
            val caller = me
            val session = sessions(caller).firstOrNull { sessionId(it) == param("session_id") } ?: throw Failure(404, "设备不存在或已下线")
            server.tokens.remove(session)
            devices(caller, token)
        }
        server.route("messages/clear-all") {
            val caller = me
            val cleared = server.conversationRoutes.conversations.values.filter { key(caller) in it.participants }
            cleared.forEach { it.messages.clear(); server.conversationRoutes.changed(it) }
            JSONObject().put("ok", true).put("conversationIds", JSONArray(cleared.map { it.id }))
        }
        server.route("moments/muted-authors") {
            val authors = me.mutedAuthors.mapNotNull { server.accounts[it] }
            JSONObject().put("authors", JSONArray(authors.map { JSONObject().put("account", it.account).put("handle", it.nickname) }))
        }
        server.route("moments/muted-authors/") {
            if (method != "DELETE") throw Failure(405, "请用 DELETE")
            me.mutedAuthors.remove(URLDecoder.decode(route.removePrefix("moments/muted-authors/"), "UTF-8").lowercase())
            null
        }
    }

    /** Raises an administrator's second-factor request for the account, as the admin console would. */
    fun raiseSecondFactor(account: String): String {
        val target = server.accounts.getValue(account.lowercase())
        val id = UUID.randomUUID().toString()
        secondFactor[key(target)] = JSONObject().put("id", id).put("email", target.email).put("pending", true).put("deferredUntil", 0L)
        return id
    }

    private fun emailRoutes() {
        server.route("email/status") {
            val caller = me
            val state = mail(caller)
            val now = System.currentTimeMillis()
            val overdue = !state.verified && now > state.dueAt
            JSONObject().put("email", caller.email).put("verified", state.verified).put("available", true)
                .put("loginIdentifiers", state.loginIdentifiers).put("verificationDueAt", state.dueAt)
                .put("verificationDaysRemaining", Math.floorDiv(state.dueAt - now + DAY - 1, DAY))
                .put("restrictionsActive", overdue).put("readOnly", overdue)
        }
        server.route("email/send") {
            val caller = me
            if (caller.email.isBlank()) throw Failure(400, "未绑定邮箱")
            mail(caller, code = true)
            null
        }
        server.route("email/verify") {
            val caller = me
            useCode(caller, param("code"))
            mail(caller).verified = true
            null
        }
        server.route("email/settings") {
            val value = param("loginIdentifiers")
            if (value !in setOf("id", "email", "both")) throw Failure(400, "未知的登录方式")
            mail(me).loginIdentifiers = value
            null
        }
        server.route("email/second-factor/status") { secondFactor[key(me)] ?: JSONObject().put("pending", false) }
        server.route("email/second-factor/send") { request(this); mail(me, code = true); null }
        server.route("email/second-factor/verify") {
            val request = request(this)
            useCode(me, param("code"))
            request.put("pending", false)
            null
        }
        server.route("email/second-factor/decision") {
            val request = request(this)
            when (param("decision")) {
                "later" -> request.put("deferredUntil", System.currentTimeMillis() + DAY)
                // Refusing ends the session that refused.
                "refuse" -> { request.put("pending", false); server.tokens.remove(token) }
                else -> throw Failure(400, "未知的处理方式")
            }
            null
        }
    }

    /** The caller's pending second-factor request named by the id field. */
    private fun request(call: Call): JSONObject = secondFactor[key(call.me)]?.takeIf { it.optBoolean("pending") && it.optString("id") == call.param("id") }
        ?: throw Failure(404, "没有待处理的验证请求")

    /** The account's e-mail state; with code, a fresh six-digit code goes to its mailbox. */
    private fun mail(account: Account, code: Boolean = false): Mail {
        if (code) mailbox[key(account)] = "%06d".format(Random.nextInt(1_000_000))
        return mail.getOrPut(key(account)) { Mail(false, System.currentTimeMillis() + 14 * DAY) }
    }

    /** Takes the mailed code if it matches; a wrong code leaves it for another try. */
    private fun useCode(account: Account, code: String) {
        if (mailbox[key(account)] != code) throw Failure(400, "验证码错误或已过期")
        mailbox.remove(key(account))
    }

    private fun profile(account: Account) = JSONObject().put("account", account.account).put("nickname", account.nickname)
        .put("userTag", account.tag).put("accountType", "standard").put("bio", account.profileCard.optString("bio"))
        .put("tags", account.profileCard.optJSONArray("tags") ?: JSONArray())
        .put("avatarVersion", version(account.avatar)).put("boardVersion", version(account.board))

    private fun sessions(account: Account) = server.tokens.filterValues { it == key(account) }.keys.toList()

    private fun devices(account: Account, current: String?): JSONObject {
        val sessions = sessions(account)
        return JSONObject().put("max_devices", maxDevices[key(account)] ?: 5).put("active_devices", sessions.size).put("devices", JSONArray(sessions.map {
            val model = server.accountRoutes.devices[it]?.optString("model") ?: "未知设备"
            JSONObject().put("id", sessionId(it)).put("name", (if (it == current) "本机 " else "") + model).put("current", it == current)
        }))
    }

    /** A session's public id: never the token itself. */
    private fun sessionId(token: String) = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)

    private fun key(account: Account) = account.account.lowercase()

    companion object {
        private const val DAY = 86_400_000L

        /** An image's version: empty without one, so clients skip the download. */
        fun version(image: String) = if (image.isEmpty()) "" else image.hashCode().toString()
    }
}
