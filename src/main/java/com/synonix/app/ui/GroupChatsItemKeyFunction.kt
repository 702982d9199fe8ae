package com.synonix.app.ui

/**
 * Maps an item index to the key computed from the item at that index.
 */
class GroupChatsItemKeyFunction(
    private val key: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
