package com.synonix.app

/**
 * A person whose beacon token the server resolved: account and profile, the signal strength the
 * server echoes back, and when the token stops resolving.
 */
data class NearbyFriend(
    val account: String,
    val nickname: String,
    val avatarUrl: String,
    val status: String,
    val mood: String,
    val rssi: Int,
    val expiresAt: Long
)
