/*
 * Turns a per-message content-type function into an index lookup over a fixed message list; an
 * out-of-range index throws.
 */
package com.synonix.app.ui

internal class SecureMessageContentType(
    private val contentType: (SecureDisplayMessage) -> Any,
    private val items: List<SecureDisplayMessage>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
