package com.synonix.app.ui

/**
 * Both timestamps stay raw strings, and only this file can see it.
 */
private data class TemporaryMessage(val id: String, val sender: String, val content: String, val createdAt: String, val deliveredAt: String)
