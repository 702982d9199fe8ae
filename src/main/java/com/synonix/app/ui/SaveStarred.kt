/*
 * Saves only the starred flag on a copy of the contact, and puts the toggle back to previous if
 * the update fails.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.synonix.app.data.ClientState
import com.synonix.app.data.ContactState

import java.util.concurrent.CancellationException

internal suspend fun saveStarred(
    saved: ContactState,
    value: Boolean,
    previous: Boolean,
    token: State<String>,
    status: MutableState<String>,
    starred: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        ClientState.update(token.value, saved.copy(starred = value))
        status.value = if (value) "已加入特别关注，联系人页立即生效" else "已取消特别关注"
    } catch (caught: CancellationException) {
        throw caught
    } catch (error: Exception) {
        starred.value = previous
        status.value = "特别关注保存失败：${error.message}"
    } finally {
        busy.value = false
    }
}
