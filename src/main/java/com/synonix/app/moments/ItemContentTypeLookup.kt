/*
 * Turns a per-item content-type function into a per-index one over the given list.
 */
package com.synonix.app.moments

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
