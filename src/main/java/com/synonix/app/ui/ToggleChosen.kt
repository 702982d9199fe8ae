/*
 * Flips one id in or out of the chosen member set when invoked as a no-argument click callback.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState

/** 群聊创建：切换成员的勾选状态 */
internal class ToggleChosen(
    private val id: String,
    private val chosen: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        val current = readPicked(chosen)
        // Writes a new set each time rather than changing the old one.
        setContentIds(
            chosen,
            if (id in current) current - id else current + id
        )
    }
}
