/*
 * Renders rows for a group's members inside a lazy list. One variant shows a contact card that
 * calls the preview callback when tapped. The other variant shows a checkbox row that adds or
 * removes the member id in a shared selection set. Both look up the member's display name in the
 * group's names map and fall back to the raw id when it is missing.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.GroupMemberItem(
  items: List<String>,
  index: Int,
  group: GroupRow,
  token: String,
  preview: (String) -> Unit,
) {
  // The index must lie within items, or the get call throws.
  items.get(
    index,
  ).let { member ->
    CompleteContactCard(
      member,
      group.names.get(
        member,
      ) ?: member,
      token,
    ) {
      // The callback gets the member id, not the resolved display name.
      preview(member)
    }
  }
}


class GroupMemberCheckboxItem(
    private val members: List<String>,
    private val chat: GroupRow,
    private val selected: MutableState<Set<String>>,
    private val running: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val id = members[index]
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Reading the state here makes the row recompose whenever the selection changes.
            val selectedIds = selected.value
            // Toggles this member in the selection.
            Checkbox(checked = id in selectedIds, onCheckedChange = remember<(Boolean) -> Unit>(id) { { checked -> selected.value = if (checked) selected.value + id else selected.value - id } }, enabled = !running.value)
            // Unchecking can't happen while running is true, because the checkbox is disabled
            // then.
            Text(text = shortChatNickname(chat.names[id] ?: id))
        }
    }
}
