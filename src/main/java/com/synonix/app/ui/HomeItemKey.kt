/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.synonix.app.ui

class HomeItemKey<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key.invoke(items[i])
}
