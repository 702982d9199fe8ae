/*
 * Turns a per-item content-type function into a lookup by index over a fixed list; an index
 * outside the list throws.
 */
package com.synonix.app.ui

class ItemContentTypeLookup(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? =
    contentType(
      items.get(
        index,
      ),
    )
}
