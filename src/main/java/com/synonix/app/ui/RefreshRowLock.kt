/*
 * Loads the conversation's vault record on the IO dispatcher and derives the erase-on-failure flag
 * and limit from its limit field. Only after those are set does it switch options on.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun refreshRowLock(
    context: Context,
    account: String,
    conv: String,
    rowLock: MutableState<JSONObject?>,
    eraseOnFailure: MutableState<Boolean>,
    eraseLimit: MutableIntState,
    options: MutableState<Boolean>,
) {
    val row = withContext(Dispatchers.IO) { readVaultConversation(context, account, conv) }
    rowLock.value = row
    // A null row or a missing limit yields 0, so the flag is false, while a stored limit of 5
    // gives true here and an eraseLimit of 5 below.
    eraseOnFailure.value = (rowLock.value?.optInt("limit") ?: 0) > 0
    val stored = rowLock.value?.optInt("limit") ?: 0
    // a missing or non-positive limit falls back to 10
    eraseLimit.intValue = when { stored > 0 -> stored; else -> 10 }
    options.value = true
}
