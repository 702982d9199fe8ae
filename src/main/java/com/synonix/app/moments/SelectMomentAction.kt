/*
 * Selects a moment by writing its id into the shared selection state.
 */
package com.synonix.app.moments

import androidx.compose.runtime.MutableState

internal class SelectMomentAction(
    private val moment: MomentItem,
    private val selectedId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedId.value = moment.id
    }
}
