package com.synonix.app.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.synonix.app.ui.liveApiRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the muted authors as (account, handle) pairs; a failure is shown as the load error.
private suspend fun momentsScreenLoadMuted(
    loginToken: MutableState<String>,
    mutedAuthors: MutableState<List<Pair<String, String>>>,
    mutedLoaded: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    runCatching {
        val json = liveApiRequest("moments/muted-authors", loginToken.value)
        val array = json.optJSONArray("authors")
        // When "authors" is absent the count is 0, so the lambda never runs and array!! is never
        // reached with null.
        val authors = List(array?.length() ?: 0) { i ->
            val author = array!!.getJSONObject(i)
            // A missing "account" throws, which fails the whole load; a missing "handle" falls
            // back to the account.
            author.getString("account") to author.optString("handle", author.getString("account"))
        }
        mutedAuthors.value = authors
        // Set only after the list is assigned, so on failure both the list and the flag keep their
        // old values.
        mutedLoaded.value = true
    }.onFailure { loadError.value = it.message ?: "加载失败" }
}

// Leaves the open section, restores the saved tab and reloads the feed.
private fun momentsScreenLeaveSection(
    scope: CoroutineScope,
    section: MutableState<String>,
    savedTab: MutableState<String>,
    tab: MutableState<String>,
    items: MutableState<List<MomentItem>>,
    loginToken: MutableState<String>,
    author: String,
    initialMoment: String,
    openMomentAccount: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    section.value = ""
    // The tab is restored before the refresh is launched, because the refresh reads tab to pick
    // what to load.
    tab.value = savedTab.value
    // Cleared first so the old section's items are not shown while the reload runs.
    items.value = emptyList()
    scope.launch {
        momentsScreenRefresh(
            loginToken,
            author,
            initialMoment,
            tab,
            openMomentAccount,
            items,
            loading,
            loadError,
        )
    }
}

@Composable
private fun RowScope.momentsScreenNavBarItems(
    scope: CoroutineScope,
    author: String,
    initialMoment: String,
    tab: MutableState<String>,
    mode: MutableState<String>,
    items: MutableState<List<MomentItem>>,
    loginToken: MutableState<String>,
    openMomentAccount: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    listOf("public" to "广场", "friends" to "好友圈", "mine" to "我的").forEach { (key, label) ->
        val selected = tab.value == key
        // The keys omit the MutableState holders, which are read when clicked, so a click always
        // uses their current values.
        val click: () -> Unit = remember(key, scope, author, initialMoment) {
            {
                mode.value = ""
                tab.value = key
                items.value = emptyList()
                scope.launch {
                    momentsScreenRefresh(
                        loginToken,
                        author,
                        initialMoment,
                        tab,
                        openMomentAccount,
                        items,
                        loading,
                        loadError,
                    )
                }
                Unit
            }
        }
        NavigationBarItem(
            selected = selected,
            onClick = click,
            icon = {
                val icon = when (key) {
                    "public" -> Icons.Rounded.Public
                    "friends" -> Icons.Rounded.Groups
                    else -> Icons.Rounded.Person
                }
                Icon(icon, contentDescription = null)
            },
            label = { Text(label) },
        )
    }
}

@Composable
private fun momentsScreenTitle(author: String, authorName: String, feed: MutableState<String>) {
    val title = when {
        // A blank display name falls back to the author account.
        author.isNotBlank() -> "${if (authorName.isNotBlank()) authorName else author}的动态"
        else -> when (feed.value) {
            "inbox" -> "站内信"
            "commented" -> "评论"
            "liked" -> "我的赞"
            else -> "动态"
        }
    }
    Text(title, fontWeight = FontWeight.SemiBold)
}

private fun momentsScreenBackAction(
    onBack: () -> Unit,
    openMomentAccount: MutableState<String?>,
    editingId: MutableState<String>,
    scope: CoroutineScope,
    feed: MutableState<String>,
    tab: MutableState<String>,
    items: MutableState<List<MomentItem>>,
    loginToken: MutableState<String>,
    author: String,
    initialMoment: String,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    // The checks run in order: an open moment closes first, then the editing section is left, and
    // only then does back leave the screen.
    when {
        openMomentAccount.value != null -> {
            openMomentAccount.value = null
        }
        editingId.value.isNotBlank() -> {
            // editingId is the section that gets cleared, and tab takes feed's value before the
            // reload.
            momentsScreenLeaveSection(
                scope,
                editingId,
                feed,
                tab,
                items,
                loginToken,
                author,
                initialMoment,
                openMomentAccount,
                loading,
                loadError,
            )
        }
        else -> onBack()
    }
}
