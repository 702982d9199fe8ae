/*
 * Checkbox callback that adds the member to the chosen set when checked and removes it when
 * unchecked.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState

class ToggleMemberChoice(
  private val member: String,
  private val chosen: MutableState<Set<String>>,
) : (Boolean) -> Unit {
  override fun invoke(selected: Boolean) {
    // It assigns a new set so the state change is seen; adding a member already in the set has no
    // effect.
    chosen.value =
      if (selected) chosen.value + member else chosen.value - member
  }
}
