package com.synonix.app.ui

/**
 * File-private, and equality covers all six fields, including the online and blocked flags.
 */
private data class ChatRecipient(val account: String, val name: String, val online: Boolean, val blocked: Boolean, val avatarVersion: String, val group: String)
