/*
 * Immutable value holding one friend request; incoming flags its direction.
 */
package com.synonix.app.ui

internal data class FriendRequestRow(
    val id: String,
    val account: String,
    val title: String,
    val incoming: Boolean,
    val kind: String,
    val status: String,
)
