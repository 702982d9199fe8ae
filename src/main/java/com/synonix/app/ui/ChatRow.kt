/*
 * Module-internal immutable record of three strings, with equality and hashing over all three.
 */
package com.synonix.app.ui

internal data class ChatRow(
    val id: String,
    val account: String,
    val preview: String,
)
