package com.synonix.app.ui

/**
 * Always returns null, so no item gets a distinct content type.
 */
class NullItemContentTypeAlt : (Any?) -> Nothing? {
  override fun invoke(
    item: Any?,
  ): Nothing? = null
}
