/*
 * Shared snapshot map of message JSON rows, keyed by string.
 */
package com.synonix.app.ui

import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject

internal object ChatMessageFacts {
    val rows = mutableStateMapOf<String, JSONObject>()
}
