/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.synonix.app.ui

class HomeItemContentType<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
