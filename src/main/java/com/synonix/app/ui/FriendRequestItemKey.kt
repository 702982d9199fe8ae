package com.synonix.app.ui

/**
 * Maps a list index to the key of the row at that index. The index must be within items.
 */
internal class FriendRequestItemKey(
    private val key: (FriendRequestRow) -> Any,
    private val items: List<FriendRequestRow>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
