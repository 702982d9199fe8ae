/*
 * Renders one entry of a lazy chat list from its JSON object: it picks the chat at the index,
 * decides whether it is a group, finds the peer account and a display title, and draws HomeChatRow
 * inside a clickable rounded Surface. The click handler comes from HomeChatClick, which gets the
 * shared MutableState holders so a click can update state held outside this row.
 */
package com.synonix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

class HomeItemContent(val items: List<JSONObject>, val createGroupDelegate: MutableState<Boolean>, val groupIdDelegate: MutableState<String>, val groupOpenDelegate: MutableState<Boolean>, val secureIdDelegate: MutableState<String>, val securePeerDelegate: MutableState<String>, val secureNameDelegate: MutableState<String>, val onOpenChat: (String, String) -> Unit, val accountDelegate: State<String>, val tokenDelegate: State<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items.get throws IndexOutOfBoundsException for an index outside the list, so the caller
        // must pass only valid positions.
        val chat: JSONObject = items.get(index)

        // Null when the key is missing or not an array, and the later steps then count zero
        // participants.
        val participants: JSONArray? = chat.optJSONArray("participants")

        // A chat counts as a group when typed so or when it has more than two participants
        val isGroup: Boolean = if ((chat.optString("type") != "group") && ((participants?.length() ?: 0) <= 2)) false else true

        // First participant that is not the signed-in account
        val peerAccount: String = (0 until (participants?.length() ?: 0)).map { i -> participants!!.optString(i) }.firstOrNull { account -> account != accountDelegate.value } ?: ""

        // A group uses its name, or a fixed fallback label when the name is blank; a direct chat
        // looks up the peer in participantNames and falls back to the account itself, so a missing
        // name for "bob" shows "bob".
        val title: String = if (isGroup) (chat.optString("name").ifBlank { "群聊" }) else (chat.optJSONObject("participantNames")?.optString(peerAccount) ?: "").ifBlank { peerAccount }

        // Keying remember on every captured value rebuilds the handler whenever any of them
        // changes, so a recycled row never acts on a stale chat or title.
        val onClick: () -> Unit = remember(isGroup, createGroupDelegate, groupIdDelegate, chat, groupOpenDelegate, secureIdDelegate, securePeerDelegate, peerAccount, secureNameDelegate, title, onOpenChat) {
            HomeChatClick(isGroup, chat, peerAccount, title, onOpenChat, createGroupDelegate, groupIdDelegate, groupOpenDelegate, secureIdDelegate, securePeerDelegate, secureNameDelegate)
        }

        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {
            // The row receives the account and token states, not their values.
            HomeChatRow(peerAccount, chat, isGroup, accountDelegate, tokenDelegate, title, participants)
        }
    }

}
