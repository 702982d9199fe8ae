package com.synonix.app.ui

/**
 * One conversation row; lastMessage is nullable, so rows may have no text.
 */
private data class Conversation(
    val contact: String,
    val displayName: String,
    val online: Boolean,
    val lastMessage: String?,
    val lastTime: Long,
    val unread: Int
)
