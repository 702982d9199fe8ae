package com.synonix.app.ui

// Maps an item index to the key of the item at that position.
class ItemKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside the bounds of items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
