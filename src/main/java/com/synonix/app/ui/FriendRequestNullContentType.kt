package com.synonix.app.ui

/**
 * Ignores its argument and always returns null.
 */
internal object FriendRequestNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
