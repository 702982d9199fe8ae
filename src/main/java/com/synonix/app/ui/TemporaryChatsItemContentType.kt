/*
 * Maps a list index to its item's content type via the given function.
 */
package com.synonix.app.ui

internal class TemporaryChatsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
