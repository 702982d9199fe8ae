package com.synonix.app.ui

/**
 * Maps every item to a null key, whatever the input.
 */
object NullItemKey : (Any?) -> Any? { override fun invoke(value: Any?) = null }
