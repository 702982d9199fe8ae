package com.synonix.app.ui

// Same adapter pattern for contentType(index).
class ItemContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * As with ItemKeyAdapter, an out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
