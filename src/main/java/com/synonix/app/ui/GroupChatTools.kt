/*
 * Renders a group chat's tool tray and the sheets its tools open. Taps only change three pieces of
 * local state (an action string, a picked member and an attachment flag), and those decide whether
 * the attachment picker or a modal bottom sheet is shown. In the sheet, "settings" shows group
 * member settings, while any other action lists members. In "call" mode, tapping a member starts a
 * one-to-one voice call. Otherwise it opens that member's contact card page.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.VoiceCalls

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatTools(
    group: GroupRow,
    token: String,
    account: String,
    modifier: Modifier,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // The call tool is only added to the tray when this is true.
    val debugVoiceTools = callTestEnabled(token)
    // An empty string means no sheet is shown. Keying on group.id resets this state, and the two
    // below, whenever a different group is displayed.
    var action by remember(group.id) { mutableStateOf("") }
    // Account of the member whose contact card page replaces the member list; null shows the list.
    var selectedMember by remember(group.id) { mutableStateOf<String?>(null) }
    var showAttachments by remember(group.id) { mutableStateOf(false) }
    ChatToolsTray(key = group.id, modifier = modifier) {
        if (debugVoiceTools) ChatTool(
            text = "选择群成员进行私聊语音通话",
            icon = Icons.Rounded.Call,
            enabled = !accountIsReadOnly(token),
        ) {
            // Cleared so the sheet opens on the member list rather than on a card picked earlier.
            selectedMember = null
            action = "call"
        }
        // Opens the picker through its own flag, so it does not depend on the sheet's action.
        ChatTool(
            text = "添加图片、语音或文件",
            icon = Icons.Rounded.AttachFile,
            enabled = !accountIsReadOnly(token),
        ) { showAttachments = true }
        // Always enabled, even for read-only accounts, unlike the two tools above.
        ChatTool("群聊设置", Icons.Rounded.Settings, true) {
            selectedMember = null
            action = "settings"
        }
    }
    if (showAttachments) {
        GroupAttachmentPicker(
            group = group,
            token = token,
            account = account,
            onDismiss = { showAttachments = false },
        )
    }
    if (action.isNotBlank()) {
        // Dismissing clears both values, so the next opening starts again from the member list.
        ModalBottomSheet(
            onDismissRequest = {
                action = ""
                selectedMember = null
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
        // Caps the sheet content at 88% of the available height.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.88f)) {
            if (action == "settings") {
                GroupMemberSettings(
                    group = group,
                    token = token,
                    account = account,
                    onBack = { action = "" },
                    onRemoved = {
                        action = ""
                        onExit()
                    },
                )
            } else {
                // Copied into a local val so the null check can smart-cast it; a delegated var
                // cannot be smart-cast.
                val picked = selectedMember
                if (picked != null) {
                    // Back returns to the member list instead of closing the whole sheet.
                    BackHandler { selectedMember = null }
                    // The account string doubles as the display name when the group has no name
                    // for it.
                    CompleteContactCardPage(picked, group.names[picked] ?: picked, token) {
                        selectedMember = null
                    }
                } else Column(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        if (action == "call") "选择成员语音通话" else "群成员（${group.count}）",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // This note appears only in call mode.
                    if (action == "call") Text(
                        "当前支持一对一语音，不是多人群通话。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // In call mode the user's own account is dropped. For example, members a,
                        // b, c with account b list only a and c; settings mode lists all three.
                        group.members.filter { !(action == "call" && it == account) }.forEach { user ->
                            CompleteContactCard(
                                account = user,
                                name = group.names[user] ?: user,
                                token = token,
                            ) {
                                // Clearing the action closes the sheet before the call screen
                                // opens.
                                if (action == "call") {
                                    action = ""
                                    VoiceCalls.open(
                                        context,
                                        user,
                                        group.names[user] ?: user,
                                    )
                                } else selectedMember = user
                            }
                        }
                    }
                    // Closes the sheet. selectedMember is already null in this branch, so it needs
                    // no reset.
                    TextButton(
                        onClick = { action = "" },
                        modifier = Modifier.align(Alignment.End),
                    ) { Text("取消") }
                }
            }
        }
        }
    }
}
