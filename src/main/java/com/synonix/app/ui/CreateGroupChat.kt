/*
 * Creates a group conversation on the server from the entered name and the picked accounts. On
 * success it selects the new group, closes the creation dialog and reloads the group list. The
 * busy flag is raised before the attempt and lowered after it, whether the block succeeded or
 * threw. Any throwable inside the block becomes the error text, or a fixed fallback message when
 * it has none.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun createGroupChat(
    busy: MutableState<Boolean>,
    token: MutableState<String>,
    groupName: MutableState<String>,
    chosen: MutableState<Set<String>>,
    account: MutableState<String>,
    friends: MutableState<List<Pair<String, String>>>,
    selected: MutableState<GroupRow?>,
    createOpen: MutableState<Boolean>,
    savedOnly: Boolean,
    groups: MutableState<List<GroupRow>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    writeCreating(busy, true)
    runCatching {
        val groupToken = readToken(token)
        val body = JSONObject()
            .put("type", "group")
            .put("name", readGroupName(groupName).trim())
            .put("accounts", JSONArray(readPicked(chosen).toList()))
        // getJSONObject throws if the response lacks a "conversation" object, so that case is
        // reported through onFailure.
        val conversation = liveApiRequest(
            "conversations",
            groupToken,
            body
        ).getJSONObject("conversation")
        val participants = conversation.optJSONArray("participants")
        // The member list puts the user's own account first, followed by the picked accounts.
        val participantAccounts = listOf(readAccount(account)) + readPicked(
            chosen
        ).toList()
        setContentSelectedRow(
            selected,
            GroupRow(
                conversation.getString("id"),
                conversation.optString("name").ifBlank {
                    "群聊"
                },
                participants?.length() ?: (readPicked(chosen).size + 1),
                "",
                participantAccounts,
                readFriends(friends).toMap()
            )
        )
        writeCreateOpen(createOpen, false)
        // This runs after selection and dialog close, so a refresh failure shows an error even
        // though the group exists.
        groupChatsContentRefresh(token, savedOnly, groups, error, loading)
    }.onFailure { throwable ->
        writeError(error, throwable.message ?: "创建失败")
    }
    writeCreating(busy, false)
}
