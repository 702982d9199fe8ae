package com.synonix.app.ui

/**
 * Applies key to items[index]. An out-of-range index throws.
 */
class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int) = key(items[index]) }
