package com.synonix.app.ui

import androidx.compose.foundation.clickable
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

/**
 * Item content for the selectable friend list in GroupChatsContent's create dialog:
 * a clickable row with a checkbox and the friend's name.
 */
class GroupChatsItemContent(
    private val items: List<Pair<String, String>>,
    private val chosen: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // First is the id stored in chosen; only the name is shown.
        val (account, name) = items[index]

        // remember is keyed on account so a reused slot never toggles a previous friend's account.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                // Toggles selection of this friend
                onClick = remember(account) {
                    {
                        // Each toggle assigns a new set, so the state records the change.
                        chosen.value = if (account in chosen.value) {
                            chosen.value - account
                        } else {
                            chosen.value + account
                        }
                    }
                },
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sets selection from checked rather than flipping it, so a repeated call gives the
            // same result.
            Checkbox(
                checked = chosen.value.contains(account),
                onCheckedChange = remember(account) {
                    { checked: Boolean ->
                        chosen.value = if (checked) {
                            chosen.value + account
                        } else {
                            chosen.value - account
                        }
                    }
                }
            )
            Text(name)
        }
    }
}
