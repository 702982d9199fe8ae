package com.synonix.app.ui

/**
 * Expiry is kept as a raw string, and only this file can see it.
 */
private data class TemporaryConversation(val id: String, val peer: String, val peerName: String, val expiresAt: String, val lastMessage: String)
