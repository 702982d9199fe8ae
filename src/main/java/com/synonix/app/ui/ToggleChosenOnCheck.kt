/*
 * Adds or removes one id from the chosen set according to a checkbox's new checked value.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleChosenOnCheck(
    private val id: String,
    private val chosen: MutableState<Set<String>>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        val current = readPicked(chosen)
        // Repeats are harmless: checking an id already present leaves the set unchanged.
        setContentIds(
            chosen,
            if (checked) current + id else current - id
        )
    }
}
