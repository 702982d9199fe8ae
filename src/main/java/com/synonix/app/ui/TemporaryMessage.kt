package com.synonix.app.ui

/**
 * Both timestamps stay raw strings.
 */
internal data class TemporaryMessage(val id: String, val sender: String, val content: String, val createdAt: String, val deliveredAt: String)
