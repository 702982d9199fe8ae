/*
 * Shows a four-tab bottom navigation shell and swaps the body content based on the selected tab
 * index. One saveable integer state drives both which navigation item is highlighted and which
 * screen is composed. The caller's repository and navigation callbacks are passed straight through
 * to the child screens.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.PeopleOutline
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.synonix.app.data.PrefsRepository
import com.synonix.app.mesh.NearbyDirectScreen

@Composable
fun MainScreen(
    repository: PrefsRepository,
    onOpenChat: (String, String) -> Unit,
    onContactSupport: () -> Unit,
    onEditProfile: () -> Unit,
    onSettings: () -> Unit,
    onManageContact: (String) -> Unit,
) {
    // rememberSaveable keeps the tab index across configuration changes and saved-state
    // restoration; it starts at 0, the first tab.
    val selected = rememberSaveable { mutableIntStateOf(0) }
    val labels = listOf("聊天", "联系人", "实验室", "我的")
    // Must stay the same length and order as labels, because each item reads icons[i] and a
    // shorter list would throw.
    val icons = listOf(
        Icons.Rounded.ChatBubbleOutline,
        Icons.Rounded.PeopleOutline,
        Icons.Rounded.Science,
        Icons.Rounded.PersonOutline,
    )

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each item's index is its tab number, so tapping one writes that index and
                // recomposes both the bar and the body below.
                labels.forEachIndexed { i, title ->
                    NavigationBarItem(
                        selected = selected.intValue == i,
                        onClick = { selected.intValue = i },
                        icon = { Icon(icons[i], contentDescription = null) },
                        label = { Text(title) },
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Only values 0 to 3 have a branch; any other index leaves the Box empty.
            when (selected.intValue) {
                0 -> {
                    ChatHome(repository = repository, onOpenChat = onOpenChat) {
                        // The state object itself is passed, so the entry can switch tabs by
                        // writing intValue.
                        TemporaryChatEntry(tabState = selected)
                    }
                }
                1 -> {
                    LiveContactsScreen(
                        repository = repository,
                        onOpenChat = onOpenChat,
                        onManageContact = onManageContact,
                    )
                }
                2 -> {
                    NearbyDirectScreen()
                }
                3 -> ProfileScreen(repository, onEditProfile = onEditProfile, onSettings = onSettings, onContactSupport = onContactSupport)
            }
        }
    }
}
