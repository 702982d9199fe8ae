package com.synonix.app.ui

/**
 * Maps a list index to that row's content type. The index must be within items.
 */
internal class FriendRequestItemContentType(
    private val contentType: (FriendRequestRow) -> Any?,
    private val items: List<FriendRequestRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
