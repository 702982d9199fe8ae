/*
 * Looks up an item's key by its list position instead of the item.
 */
package com.synonix.app.ui

internal class LocalStorageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
