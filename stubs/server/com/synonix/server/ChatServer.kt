/*
 * Stand-in for the SynoNix chat server: a small HTTP server on 127.0.0.1 that answers the app's
 * endpoints under /api/ and keeps its state (accounts, tokens, contacts, ...) in memory. Each area's
 * endpoints live in a file of their own beside this one and register themselves in init below.
 */
package com.synonix.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/** An error answered as an HTTP status with a JSON {error} message. */
class Failure(val status: Int, message: String) : Exception(message)

/** One request: method, route (the path under /api/), query, body and the caller's token. */
class Call(
    val server: ChatServer,
    val method: String,
    val route: String,
    val query: Map<String, String>,
    val bytes: ByteArray,
    val token: String?,
) {
    val body: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8)) }

    /** The signed-in account; 401 for a missing or unknown token. */
    val me: Account get() = token?.let { server.tokens[it] }?.let { server.accounts[it] } ?: throw Failure(401, "登录已失效，请重新登录")

    fun param(name: String): String = query[name] ?: body.optString(name).ifBlank { throw Failure(400, "缺少参数 $name") }
}

class Account(val account: String, var password: String, var nickname: String, var email: String) {
    /** Contacts by account, each with this account's settings for it (remark, starred, blocked, blockedUntil, group). */
    val contacts = ConcurrentHashMap<String, JSONObject>()
    /** Conversation ids this account archived. */
    val archived: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The profile as others see it: base64 avatar and board images, and the card's fields (bio, tags, ...). */
    @Volatile var avatar = ""
    @Volatile var board = ""
    val profileCard = JSONObject()
    /** The five-digit tag that, after the nickname and '#', names the account. */
    val tag: String get() = "%05d".format(Math.floorMod(account.lowercase().hashCode(), 100_000))
    /** Moment authors (accounts, lower case) whose moments this account muted. */
    val mutedAuthors: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var lastSeen = 0L
    /** The device status last reported with presence: shareOnline, shareNetwork, network, shareBattery, batteryPercent. */
    @Volatile var deviceStatus: JSONObject? = null
    val online: Boolean get() = System.currentTimeMillis() - lastSeen < 45_000
}

class ChatServer : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, Call.() -> Any?>()
    val accounts = ConcurrentHashMap<String, Account>()
    /** Account by token. */
    val tokens = ConcurrentHashMap<String, String>()
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    /** How far a test moved the stand-in's clock on (temporary chats expire by it). */
    @Volatile var clockSkew: Duration = Duration.ZERO

    /** The stand-in's clock. */
    fun now(): Instant = Instant.now().plus(clockSkew)

    val accountRoutes = AccountRoutes(this)
    val conversationRoutes = ConversationRoutes(this)
    val voiceRoutes = VoiceRoutes(this)
    val contactRoutes = ContactRoutes(this)
    val nearbyRoutes = NearbyRoutes(this)
    val profileRoutes = ProfileRoutes(this)
    val inboxRoutes = InboxRoutes(this)
    val momentRoutes = MomentRoutes(this)
    val storageRoutes = StorageRoutes(this)
    val cloudRoutes = CloudRoutes(this)
    val groupRoutes = GroupRoutes(this)

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it, "chat-server").apply { isDaemon = true } }
        http.createContext("/api/") { exchange -> answer(exchange) }
        http.start()
    }

    /**
     * Registers an endpoint; the handler returns a JSONObject, raw bytes, or null for {ok:true}. A
     * name ending in '/' also takes the paths below it (a path parameter, read from Call.route).
     */
    fun route(name: String, handler: Call.() -> Any?) {
        routes[name] = handler
    }

    /** Points the app at this server (the synonix.server setting). */
    fun use(): ChatServer = apply { System.setProperty("synonix.server", url) }

    fun newToken(account: String): String = UUID.randomUUID().toString().also { tokens[it] = account }

    private fun answer(exchange: HttpExchange) {
        val (status, type, payload) = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val handler = routes[path] ?: routes.entries.firstOrNull { it.key.endsWith('/') && path.startsWith(it.key) }?.value
                ?: throw Failure(404, "没有这个接口：$path")
            val call = Call(this, exchange.requestMethod, path, query, exchange.requestBody.readBytes(), token)
            when (val result = call.handler()) {
                is ByteArray -> Triple(200, "application/octet-stream", result)
                is JSONObject -> Triple(200, "application/json", result.toString().toByteArray())
                else -> Triple(200, "application/json", """{"ok":true}""".toByteArray())
            }
        } catch (failure: Failure) {
            Triple(failure.status, "application/json", JSONObject().put("ok", false).put("error", failure.message).toString().toByteArray())
        } catch (error: Exception) {
            Triple(500, "application/json", JSONObject().put("ok", false).put("error", error.toString()).toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (payload.isEmpty()) -1 else payload.size.toLong())
        exchange.responseBody.use { it.write(payload) }
    }

    /**
     * Stops serving, then lets the app's main-thread work run for a moment: requests still in flight fail at once
     * and resume there, so none keeps a lock (the page cache's, the notification poll's) when Robolectric clears
     * the main looper before the next test.
     */
    override fun close() {
        http.stop(0)
        repeat(25) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }
}
