/*
 * Sorts MessageRow items by createdAt; arguments of any other type fail the cast.
 */
package com.synonix.app.ui

import kotlin.comparisons.compareValues

class CreatedAtComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((left as MessageRow).createdAt, (right as MessageRow).createdAt)
}
