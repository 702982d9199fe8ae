package com.synonix.app.ui

/**
 * Looks up the item at index and returns its content type; index must exist.
 */
class ItemContentTypeLookupAlt(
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
