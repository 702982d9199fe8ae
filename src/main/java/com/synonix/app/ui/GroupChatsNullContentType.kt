package com.synonix.app.ui

/**
 * Default content type function for the group list items; returns null for every item.
 */
object GroupChatsNullContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
