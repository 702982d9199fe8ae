package com.synonix.app.ui

object HomeConversationCache {
    /**
     * Volatile so readers on any thread see the latest list.
     */
    @Volatile private var rows: List<Any> = emptyList()
    @JvmStatic fun get(): List<Any> = rows
    /**
     * Stores a copy, so later edits to the caller's list do not change the cache.
     */
    @JvmStatic fun set(value: List<Any>) { rows = value.toList() }
    @JvmStatic fun initialStatus(): String = if (rows.isEmpty()) "正在同步…" else ""
}
