/*
 * Immutable chat message value; data class equality compares all five fields.
 */
package com.synonix.app.model

data class ChatMessage(
    val id: Long,
    val text: String,
    val time: Long,
    val fromMe: Boolean,
    val contact: String = "",
)
