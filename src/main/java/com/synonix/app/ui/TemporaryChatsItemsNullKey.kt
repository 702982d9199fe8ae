/*
 * A key function that ignores its item and always returns null.
 */
package com.synonix.app.ui

internal object TemporaryChatsItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
