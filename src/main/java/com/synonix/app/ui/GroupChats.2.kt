package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun groupChatsContentLambda1(value: androidx.compose.runtime.MutableState<String>) = value.value

private fun groupChatsContentLambda4(value: androidx.compose.runtime.MutableState<String>) = value.value

private fun groupChatsContentLambda7(value: androidx.compose.runtime.MutableState<List<GroupRow>>) = value.value

private fun groupChatsContentLambda8(value: androidx.compose.runtime.MutableState<List<GroupRow>>, setValue: List<GroupRow>) {
    value.value = setValue
}

private fun groupChatsContentLambda10(value: androidx.compose.runtime.MutableState<GroupRow?>) = value.value

private fun groupChatsContentLambda13(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

private fun groupChatsContentLambda14(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

private fun groupChatsContentLambda16(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

private fun groupChatsContentLambda17(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

private fun groupChatsContentLambda19(value: androidx.compose.runtime.MutableState<String>) = value.value

private fun groupChatsContentLambda20(value: androidx.compose.runtime.MutableState<String>, setValue: String) {
    value.value = setValue
}

private fun groupChatsContentLambda22(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

private fun groupChatsContentLambda23(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

private fun groupChatsContentLambda25(value: androidx.compose.runtime.MutableState<String>) = value.value

private fun groupChatsContentLambda28(value: androidx.compose.runtime.MutableState<List<Pair<String, String>>>) = value.value

private fun groupChatsContentLambda31(value: androidx.compose.runtime.MutableState<Set<String>>) = value.value

private fun groupChatsContentLambda34(value: androidx.compose.runtime.MutableState<Boolean>) = value.value

private fun groupChatsContentLambda35(value: androidx.compose.runtime.MutableState<Boolean>, setValue: Boolean) {
    value.value = setValue
}

/**
 * Reloads the group list from the "conversations" response. With asSelectMembers, only groups
 * marked savedToContacts are kept. On failure the previous list stays in place and only the status
 * message changes.
 */
private suspend fun groupChatsContentRefresh(
    token: MutableState<String>,
    asSelectMembers: Boolean,
    groups: androidx.compose.runtime.MutableState<List<GroupRow>>,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    // Any throw, such as a non-object response or an item without "id", fails the whole refresh
    // rather than yielding a partial list.
    val r = runCatching {
        val json = liveApiRequest(
            "conversations",
            groupChatsContentLambda1(token)
        ) as JSONObject
        val arr = json.optJSONArray("conversations")
        val list = mutableListOf<GroupRow>()
        // A missing "conversations" array runs zero iterations, so the refresh succeeds with an
        // empty list and clears the shown groups.
        for (i in 0 until (arr?.length() ?: 0)) {
            // arr is non-null here because the loop only runs when its length is above zero.
            val item = arr!!.getJSONObject(i)
            if (item.optString("type") != "group") continue
            if (asSelectMembers && !item.optBoolean("savedToContacts")) continue
            list.add(
                GroupRow(
                    id = item.getString("id"),
                    name = item.optString("name").ifBlank { "群聊" },
                    memberCount = item.optJSONArray("participants")?.length() ?: 0,
                    lastMessage = item.optJSONObject("lastMessage")?.optString("content") ?: "",
                    participantIds = (0 until (item.optJSONArray("participants")?.length() ?: 0)).map {
                        // getJSONArray cannot throw here, because the range is empty when
                        // "participants" is absent.
                        item.getJSONArray("participants").getString(it)
                    },
                    participantNames = item.optJSONObject("participantNames")?.let { names ->
                        names.keys().asSequence().associateWith { names.optString(it) }
                    } ?: emptyMap()
                )
            )
        }
        list
    }
    if (r.isSuccess) {
        groups.value = r.getOrThrow()
        statusMessage.value = ""
    }
    r.onFailure { statusMessage.value = it.message ?: "群聊加载失败" }
    // The loading flag is cleared on success and on failure alike.
    isLoading.value = false
}
