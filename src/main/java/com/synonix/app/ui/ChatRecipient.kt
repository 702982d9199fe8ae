package com.synonix.app.ui

/**
 * Equality covers all six fields, including the online and blocked flags.
 */
data class ChatRecipient(val account: String, val name: String, val online: Boolean, val blocked: Boolean, val avatarVersion: String, val group: String)
