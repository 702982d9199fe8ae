package com.synonix.app.ui

// Item function that yields null for every item.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument: every call, for any item, returns null.
     */
    override fun invoke(item: Any?): Any? = null
}
