/*
 * Saves the erase-on-failure limit into the conversation's stored settings row and then closes the
 * options panel. Any failure, including the disk save, is reported through the error state.
 */
package com.synonix.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun eraseConversationSettings(rowLock: MutableState<JSONObject?>, eraseOnFailure: MutableState<Boolean>, eraseLimit: MutableIntState, context: Context, account: String, conv: String, options: MutableState<Boolean>, error: MutableState<String>) {
    runCatching {
        // When no row is loaded, nothing is saved, but the panel still closes.
        rowLock.value?.let { row ->
            val updated=row.put("limit", if(eraseOnFailure.value) eraseLimit.intValue else 0)
            withContext(Dispatchers.IO){SecureChatVault.save(context,account,conv,updated)}
        }
        options.value=false
    }.onFailure { error.value=it.message ?: "设置保存失败" }
}
