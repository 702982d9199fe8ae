/*
 * Maps an index to a key computed from the item there.
 */
package com.synonix.app.ui

internal class TemporaryChatsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
