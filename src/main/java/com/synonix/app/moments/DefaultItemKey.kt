package com.synonix.app.moments

/** Default key selector: items get no explicit key. */
object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * Always null, whatever the item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
