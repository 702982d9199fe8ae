package com.synonix.app

/** The stored session that the splash reads: token, user info and appearance. */
internal data class SavedSession(val token: String, val userInfo: String, val themeMode: String)
