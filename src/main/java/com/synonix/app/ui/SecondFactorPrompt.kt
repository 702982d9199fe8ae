/*
 * Holds one observable owner value for a second-factor prompt, shared app-wide through Compose
 * state.
 */
package com.synonix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SecondFactorPrompt {
    var owner: Any? by mutableStateOf(null)
}
