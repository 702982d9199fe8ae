/*
 * Stand-in for the chat server's nearby endpoints: the short-lived beacon tokens that the nearby
 * friends page advertises over Bluetooth, and their resolution to the owner's account.
 */
package com.synonix.server

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** nearby/discovery (issue or revoke a beacon token) and nearby/discovery/resolve. */
class NearbyRoutes(server: ChatServer) {
    /** A beacon token's owner (account key) and the time it stops resolving. */
    class Beacon(val account: String, val expiresAt: Long)

    /** Live beacon tokens: 24 hex characters, the 12 bytes a beacon carries. */
    val beacons = ConcurrentHashMap<String, Beacon>()

    init {
        server.route("nearby/discovery") {
            val owner = me.account.lowercase()
            if (!body.optBoolean("enabled")) {
                val token = param("token")
                beacons[token]?.takeIf { it.account == owner }?.let { beacons.remove(token, it) }
                return@route null
            }
            // A new session retires the account's earlier tokens.
            if (body.optBoolean("newSession")) beacons.values.removeIf { it.account == owner }
            val token = ByteArray(12).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            val beacon = Beacon(owner, System.currentTimeMillis() + LIFETIME_MS)
            beacons[token] = beacon
            JSONObject().put("ok", true).put("token", token).put("expiresAt", beacon.expiresAt)
        }
        server.route("nearby/discovery/resolve") {
            me
            val beacon = beacons[param("token").lowercase()]?.takeIf { it.expiresAt > System.currentTimeMillis() }
                ?: throw Failure(404, "附近标识已失效")
            val owner = server.accounts.getValue(beacon.account)
            JSONObject().put("ok", true).put("account", owner.account).put("nickname", owner.nickname)
                .put("rssi", body.optInt("rssi")).put("expiresAt", beacon.expiresAt)
        }
    }

    companion object {
        /** Beacons renew every 3 minutes; a token outlives one renewal period. */
        const val LIFETIME_MS = 5 * 60_000L
    }
}
