/*
 * Fetches the item at an index, which must be within items, and returns contentType's result for
 * it.
 */
package com.synonix.app.ui

class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
