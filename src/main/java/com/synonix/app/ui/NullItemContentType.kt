package com.synonix.app.ui

/**
 * Gives null as the content type for every item, whatever the item is.
 */
class NullItemContentType : (Any?) -> Nothing? {
  override fun invoke(
    item: Any?,
  ): Nothing? = null
}
