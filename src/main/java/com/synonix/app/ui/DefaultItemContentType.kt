/*
 * Ignores its argument and always returns null, so all items yield the same value.
 */
package com.synonix.app.ui

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
