package com.synonix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.GroupMemberItem(
  items: List<String>,
  index: Int,
  group: GroupRow,
  token: String,
  preview: MutableState<String>,
) {
  // index must lie within items; a member without a group.names entry falls back to its own
  // string.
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
      preview.value = member
    }
  }
}
