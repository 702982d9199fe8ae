package com.synonix.app.ui

import java.time.Duration
import java.time.Instant

/**
 * Expiry is kept as the server's raw ISO-8601 string.
 */
internal data class TemporaryConversation(val id: String, val peer: String, val peerName: String, val expiresAt: String, val lastMessage: String) {
    /** Time left until expiresAt in hours and minutes, e.g. "23 小时 59 分"; "已到期" once past or unreadable. */
    fun expiresIn(): String {
        val left = runCatching { Duration.between(Instant.now(), Instant.parse(expiresAt)) }.getOrNull()
        if (left == null || left.isNegative) return "已到期"
        return "${left.toHours()} 小时 ${left.toMinutesPart()} 分"
    }
}
