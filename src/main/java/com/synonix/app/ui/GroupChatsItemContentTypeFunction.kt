package com.synonix.app.ui

/**
 * Maps an item index to the content type computed from the item at that index.
 */
class GroupChatsItemContentTypeFunction(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
