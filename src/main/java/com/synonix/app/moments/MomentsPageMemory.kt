/*
 * Keeps lists of moment items in one shared, mutable, string-keyed map.
 */
package com.synonix.app.moments

internal object MomentsPageMemory {
    val pages: MutableMap<String, List<MomentItem>> = mutableMapOf()
}
