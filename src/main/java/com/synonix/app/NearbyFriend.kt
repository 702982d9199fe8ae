package com.synonix.app

/**
 * Visible only inside this file because the class is private.
 */
private data class NearbyFriend(
    val account: String,
    val nickname: String,
    val friends: Boolean,
    val signal: Int,
    val seen: Long
)
