package com.synonix.app.ui

/**
 * Ignores its argument and always returns null.
 */
private object FriendRequestItemNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
