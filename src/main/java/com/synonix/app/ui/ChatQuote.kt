/*
 * Immutable quoted message; equality compares id, sender and text.
 */
package com.synonix.app.ui

data class ChatQuote(val id: String, val sender: String, val text: String)
