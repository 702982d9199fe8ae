/*
 * Saves the edited contact fields onto a copy of the stored ContactState and pushes it through
 * ClientState.update. The remark and group fields are trimmed first. The result is reported in
 * status.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.synonix.app.data.ClientState
import com.synonix.app.data.ContactState

internal suspend fun saveContact(
    saved: ContactState,
    token: State<String>,
    remark: MutableState<String>,
    group: MutableState<String>,
    starred: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    until: MutableLongState,
    dirty: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        ClientState.update(
            token.value,
            saved.copy(
                remark = remark.value.trim(),
                starred = starred.value,
                blocked = blocked.value,
                blockedUntil = until.longValue,
                group = group.value.trim()
            )
        )
        // dirty is cleared only after update returns, so a failed save keeps the edits marked
        // unsaved.
        dirty.value = false
        status.value = "已保存"
    } catch (error: Exception) {
        status.value = "保存失败：${error.message}"
    } finally {
        // busy is reset whether the update succeeds or throws.
        busy.value = false
    }
}
