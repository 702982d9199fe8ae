package com.synonix.app.ui

/**
 * Looks up the item at index and returns its key; index must exist.
 */
class ItemKeyLookupAlt(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any =
    key(
      items.get(
        index,
      ),
    )
}
