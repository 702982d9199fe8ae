/*
 * Shows a full-screen settings page for one group conversation. It loads the group's settings
 * object from the group-settings endpoint and keeps it in state, and each edit sends a one-key
 * JSON patch to the same path. The whole object is then replaced with the settings the server
 * returns. Boolean flags open the star picker and the clear, remove and report dialogs. The clear
 * and remove requests run in private suspend helpers that get setter lambdas for the busy, error
 * and dialog state. One shared busy flag disables the controls while a request runs. Picking a
 * member swaps the list for that member's contact card, and Back closes the card before leaving
 * the page.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * onRemoved is called only after the hide request succeeds, and after the conversations cache
 * entry has been invalidated. onBack is called from the back button and from the system back
 * gesture.
 */
@Composable
fun GroupMemberSettings(
    group: GroupRow,
    token: String,
    account: String,
    onBack: () -> Unit,
    onRemoved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The conversation id is URL-encoded so that ids with characters like & or = cannot break the
    // query string. The same path is used for the initial load and for every patch in save.
    val settingsPath = "group-settings?conversationId=${URLEncoder.encode(group.id, "UTF-8")}"
    // Keyed on group.id, so moving to another group resets settings to null, which is the loading
    // state. busy, error and the dialog flags are not keyed and carry over.
    var settings by remember(group.id) { mutableStateOf<JSONObject?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var error by remember { mutableStateOf("") }
    var selectedMember by remember { mutableStateOf<String?>(null) }
    var showStarPicker by remember { mutableStateOf(false) }
    // Working selection for the star picker. It is seeded from the server list when the picker
    // opens and sent only when the user confirms.
    val starredState = remember { mutableStateOf(setOf<String>()) }
    var starred by starredState
    var showClearDialog by remember { mutableStateOf(false) }
    var showRemoveDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    var reportResult by remember { mutableStateOf("") }
    val currentView = LocalView.current
    // A surface luminance above 0.5 counts as a light background, so the system bar icons are
    // switched to dark.
    val useDarkIcons = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    // Runs after every successful composition. It acts only when this content sits in a dialog
    // window, whose host view parent provides the window. There it sets the bar icon style and
    // turns off the dialog's background dim. Outside a dialog it does nothing.
    SideEffect {
        val window = (currentView.parent as? DialogWindowProvider)?.window
        if (window != null) {
            WindowCompat.getInsetsController(window, currentView).isAppearanceLightStatusBars = useDarkIcons
            WindowCompat.getInsetsController(window, currentView).isAppearanceLightNavigationBars = useDarkIcons
            window.setDimAmount(0f)
        }
    }

    // On failure, settings stays null. Every control gated on settings != null then stays
    // disabled, and the statistics keep showing the loading text.
    LaunchedEffect(group.id) {
        runCatching { liveApiFreshRequest(settingsPath, token).getJSONObject("settings") }
            .onSuccess { settings = it }
            .onFailure { error = it.message ?: "群聊设置加载失败" }
    }

    // Each patch carries only the changed keys, for example {"savedToContacts":true}. The server's
    // full settings object then replaces the local one. On success the star picker is closed
    // whether or not it was open. busy is cleared after both outcomes because runCatching catches
    // the error.
    fun save(patch: JSONObject) {
        scope.launch {
            busy = true
            error = ""
            runCatching { liveApiRequest(settingsPath, token, patch).getJSONObject("settings") }
                .onSuccess {
                    settings = it
                    showStarPicker = false
                    PageReadCache.invalidate(token, "conversations")
                }
                .onFailure { error = it.message ?: "保存失败" }
            busy = false
        }
    }

    // uri is null when the user cancels the picker. onPickedDocument ignores the uri and only
    // posts an error message.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch { onPickedDocument(setBusy = { busy = it }, context, uri, group, error = { error = it }) }
        }
    }

    BackHandler {
        // Back first leaves the member card and returns to the list. It calls onBack only when no
        // member is selected.
        if (selectedMember != null) selectedMember = null else onBack()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // Copied into a local val so the delegated var can be smart-cast to non-null.
        val member = selectedMember
        if (member != null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // If the group has no display name for the member id, the raw id is used as the
                // name. The trailing lambda returns to the list.
                CompleteContactCardPage(
                    member,
                    group.names[member] ?: member,
                    token,
                ) { selectedMember = null }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) {
                item { Button(onClick = onBack) { BackLabel() } }
                // Member ids serve as lazy-list keys, so group.members must not contain
                // duplicates.
                items(group.members.size, key = { group.members[it] }) { index ->
                    GroupMemberItem(
                        items = group.members,
                        index = index,
                        group = group,
                        token = token,
                        preview = { member -> selectedMember = member },
                    )
                }
                item {
                    // optLong gives 0 for a missing key, and takeIf turns 0 or a negative value
                    // into null. Loaded settings without a positive addedAt therefore still show
                    // the loading text.
                    val addedAt = settings?.optLong("addedAt")?.takeIf { it > 0 }
                    val createdDate = if (addedAt == null) "加载中" else DateFormat.getDateInstance().format(Date(addedAt))
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                    ) {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("创建日期：$createdDate")
                            // Once settings has loaded, a missing streak or day count shows as "0
                            // 天", because optInt falls back to 0.
                            Text("最长连续聊天：${settings?.let { "${it.optInt("longestChatStreak")} 天" } ?: "加载中"}")
                            Text("总聊天：${settings?.let { "${it.optInt("chatDays")} 天" } ?: "加载中"}")
                        }
                    }
                }
                item {
                    // While settings is null, the toggle shows off and is disabled. Changing it
                    // sends a patch with only that key.
                    SettingsToggle(
                        "保存到通讯录",
                        settings?.optBoolean("savedToContacts") ?: false,
                        enabled = !busy && settings != null,
                    ) { value -> save(JSONObject().put("savedToContacts", value)) }
                }
                item {
                    // The label keeps the server's order. Ids are mapped to short nicknames and
                    // joined with "、". An empty or missing list shows "未设置".
                    val members = settings?.optJSONArray("starredMembers")
                    val selected = buildList {
                        if (members != null) for (i in 0 until members.length()) add(members.optString(i))
                    }
                    SettingsLink(
                        "特别关注",
                        selected.joinToString("、") { shortChatNickname(group.names[it] ?: it) }.ifBlank { "未设置" },
                        Icons.Rounded.Star,
                        enabled = !busy && settings != null,
                    ) {
                        // The working set is re-seeded from saved settings each time the picker
                        // opens, so picks left unsaved from an earlier opening are discarded.
                        starred = selected.toSet()
                        showStarPicker = true
                    }
                }
                item {
                    SettingsToggle(
                        "在线状态展示（您）",
                        settings?.optBoolean("showOnline", true) ?: true,
                        enabled = !busy && settings != null,
                    ) { save(JSONObject().put("showOnline", it)) }
                }
                item {
                    SettingsToggle(
                        "已读回执",
                        settings?.optBoolean("readReceipts", true) ?: true,
                        enabled = !busy && settings != null,
                    ) { save(JSONObject().put("readReceipts", it)) }
                }
                item { EndToEndToggleItem() }
                item {
                    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                        Column {
                            // Always disabled, with an empty click handler.
                            SettingsLink("更改背景", "完善中，敬请期待", Icons.Rounded.Edit, enabled = false) {}
                            SettingsLink("清空聊天记录", "保留群聊，不影响其他成员的记录", Icons.Rounded.DeleteSweep, enabled = !busy && settings != null) {
                                showClearDialog = true
                            }
                            // This link and the report link are enabled even while settings has
                            // not loaded. They depend only on busy.
                            SettingsLink("从聊天列表移除", "保留群成员身份和通讯录中的群聊", Icons.Rounded.Close, enabled = !busy) {
                                showRemoveDialog = true
                            }
                            SettingsLink("向我们举报违法行为", "反馈群聊中遇到的非法内容", Icons.Rounded.VerifiedUser, enabled = !busy) {
                                showReportDialog = true
                            }
                        }
                    }
                }
                // Errors from loading, saving, clearing or removing all land in this one line at
                // the end of the list.
                if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    if (showStarPicker) {
        AlertDialog(
            onDismissRequest = { if (!busy) showStarPicker = false },
            title = { StarTitle() },
            text = {
                val others = group.members.filterNot { it == account }
                LazyColumn {
                    items(others.size, key = { others[it] }) { index ->
                        GroupMemberCheckboxItem(others, group, starredState, busyState)(this, index)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { save(JSONObject().put("starredMembers", JSONArray(starred.toList()))) },
                    enabled = !busy,
                ) { SaveStarsLabel() }
            },
            dismissButton = { TextButton(onClick = { showStarPicker = false }, enabled = !busy) { StarDismissLabel() } },
        )
    }

    // While a request runs, tapping outside the dialog does not close it.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { if (!busy) showClearDialog = false },
            title = { ClearTitle() },
            text = { ClearText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // On failure the dialog stays open, and the message goes to the page's
                            // error line behind it.
                            clearGroupHistory(
                                setBusy = { busy = it },
                                token = token,
                                group = group,
                                error = { error = it },
                                showClearDialog = { showClearDialog = it },
                            )
                        }
                    },
                    enabled = !busy,
                ) { ClearLabel() }
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }, enabled = !busy) { ClearDismissLabel() } },
        )
    }

    if (showRemoveDialog) {
        AlertDialog(
            onDismissRequest = { if (!busy) showRemoveDialog = false },
            title = { RemoveTitle() },
            text = { RemoveText() },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { removeGroupFromList(
                        setBusy = { busy = it },
                        token = token,
                        group = group,
                        onRemoved = onRemoved,
                        error = { error = it },
                        showRemoveDialog = { showRemoveDialog = it },
                    ) } },
                    enabled = !busy,
                ) { RemoveLabel() }
            },
            dismissButton = { TextButton(onClick = { showRemoveDialog = false }) { RemoveDismissLabel() } },
        )
    }

    // Finishing a report closes this dialog and turns the result into receipt text through
    // reportReceiptText. Cancelling only closes it.
    if (showReportDialog) {
        ConversationReportDialog(
            "",
            token,
            { showReportDialog = false },
            group.id,
        ) {
            showReportDialog = false
            reportResult = reportReceiptText(it)
        }
    }

    // Any non-blank receipt text opens this dialog, and clearing the text closes it.
    if (reportResult.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { reportResult = "" },
            text = { Text(reportResult) },
            confirmButton = { TextButton(onClick = { reportResult = "" }) { ErrorDismissLabel() } },
        )
    }
}

/**
 * Clears the conversation's history for the current user. Steps run in order: set busy, clear any
 * old error, send the request, then reset busy whatever the outcome. On success the dialog closes
 * and the cached messages for this conversation are invalidated. On failure the dialog stays open
 * and the error is reported.
 */
private suspend fun clearGroupHistory(
    setBusy: (Boolean) -> Unit,
    token: String,
    group: GroupRow,
    error: (String) -> Unit,
    showClearDialog: (Boolean) -> Unit,
) {
    setBusy(true)
    error("")
    runCatching {
        liveApiRequest("clear-conversation-for-user", token, JSONObject().put("conversationId", group.id))
    }
        .onSuccess {
            showClearDialog(false)
            PageReadCache.invalidate(token, "conversations/${group.id}/messages")
        }
        .onFailure { error(it.message ?: "清空失败") }
    setBusy(false)
}

/**
 * Hides the group from the user's conversation list, following the same busy and error order as
 * clearGroupHistory. On success it closes the dialog, invalidates the conversations cache and then
 * calls onRemoved, so the caller runs after the cache has been dropped.
 */
private suspend fun removeGroupFromList(
    setBusy: (Boolean) -> Unit,
    token: String,
    group: GroupRow,
    onRemoved: () -> Unit,
    error: (String) -> Unit,
    showRemoveDialog: (Boolean) -> Unit,
) {
    setBusy(true)
    error("")
    runCatching {
        liveApiRequest("hide-conversation-for-user", token, JSONObject().put("conversationId", group.id))
    }
        .onSuccess {
            showRemoveDialog(false)
            PageReadCache.invalidate(token, "conversations")
            onRemoved()
        }
        .onFailure { error(it.message ?: "移除失败") }
    setBusy(false)
}

/**
 * Receives the picked document but never uses setBusy, context, uri or group. It only posts a
 * fixed message through error.
 */
private fun onPickedDocument(
    setBusy: (Boolean) -> Unit,
    context: Context,
    uri: Uri,
    group: GroupRow,
    error: (String) -> Unit,
) {
    error("当前版本暂不支持从聊天设置直接更换群头像")
}
