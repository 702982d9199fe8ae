package com.synonix.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

@Composable
private fun GroupChatsContent(
    onBack: () -> Unit,
    initialCreate: Boolean,
    initialGroupId: String,
    savedOnly: Boolean,
    onGroupOpened: (String) -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holders are kept as objects so the helper functions below can write them.
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    val accountState = remember { mutableStateOf("") }
    var account by accountState
    val groupsState = remember { mutableStateOf(emptyList<GroupRow>()) }
    var groups by groupsState
    val selectedState = remember { mutableStateOf<GroupRow?>(null) }
    var selected by selectedState
    var openingInitialGroup by remember { mutableStateOf(true) }
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val createOpenState = remember { mutableStateOf(false) }
    var createOpen by createOpenState
    val friendQueryState = remember { mutableStateOf("") }
    var friendQuery by friendQueryState
    val friendsState = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var friends by friendsState
    val pickedState = remember { mutableStateOf(setOf<String>()) }
    val creatingState = remember { mutableStateOf(false) }
    // Load credentials and groups, then open the requested group or the create dialog.
    LaunchedEffect(Unit) {
        try {
            // PrefsRepository is looked up by name at runtime.
            val repository = Class.forName("com.synonix.app.data.PrefsRepository")
                .getConstructor(Context::class.java)
                .newInstance(context)
            // first() reads the stored value once; later changes are not observed.
            @Suppress("UNCHECKED_CAST")
            token = (repository.javaClass.getMethod("getToken").invoke(repository) as Flow<String>).first()
            @Suppress("UNCHECKED_CAST")
            account = (repository.javaClass.getMethod("getAccount").invoke(repository) as Flow<String>).first()
            refresh(tokenState, savedOnly, groupsState, errorState, loadingState)
            if (initialGroupId.isNotBlank()) {
                selected = groups.firstOrNull { it.id == initialGroupId }
                if (selected == null) error = "群聊暂时无法加载，请返回重试"
            }
            // A requested group id takes precedence, so the create dialog opens only when no id
            // was given.
            if (initialGroupId.isBlank() && initialCreate) {
                val json = liveApiRequest("contacts", token)
                val arr = json.optJSONArray("contacts")
                val list = mutableListOf<Pair<String, String>>()
                // A missing "contacts" array gives zero iterations, so the !! below is never
                // reached with null.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val item = arr!!.getJSONObject(i)
                    // Contacts without a "blocked" field count as not blocked and are listed.
                    if (!item.optBoolean("blocked")) {
                        // The nickname falls back to the account when the key is missing.
                        list.add(Pair(item.getString("account"), item.optString("nickname", item.getString("account"))))
                    }
                }
                friends = list
                createOpen = true
            }
        } catch (throwable: Throwable) {
            // Any Throwable ends up as screen text, including a failed reflective lookup of the
            // repository; the fixed message covers a throwable with no message.
            error = throwable.message ?: "群聊加载失败"
        }
        // These two assignments sit outside the try, so they run on both success and failure, and
        // the spinner always clears.
        loading = false
        openingInitialGroup = false
    }
    // This flag starts true, so the first frames show only a spinner and never the group list
    // before the requested group or the create dialog is resolved.
    if (openingInitialGroup) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            LoadingIndicator()
        }
        return
    }
    // A requested group id that matched no loaded row stops here with a back button, instead of
    // falling through to the list.
    if (initialGroupId.isNotBlank() && selected == null) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(if (error.isBlank()) "群聊暂时无法加载" else error, color = MaterialTheme.colorScheme.error)
        }
        return
    }
    val current = selected
    // Keyed on the id, onGroupOpened fires once per distinct group, not on every recomposition; a
    // null id does nothing.
    LaunchedEffect(current?.id) {
        current?.let { onGroupOpened(it.id) }
    }
    if (current != null) {
        GroupChatDetail(current, token, account, onBack)
        return
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        surfaceContent(onBack, scope, tokenState, creatingState, errorState, friendsState, pickedState, friendQueryState, createOpenState, loadingState, groupsState, savedOnly, selectedState)
    }

    if (createOpen) {
        AlertDialog(
            onDismissRequest = { dismissCreateDialog(initialCreate, onBack, creatingState, createOpenState) },
            confirmButton = { createDialogConfirm(scope, savedOnly, pickedState, creatingState, tokenState, friendQueryState, accountState, friendsState, selectedState, createOpenState, groupsState, errorState, loadingState) },
            dismissButton = { createDialogCancel(initialCreate, onBack, creatingState, createOpenState) },
            title = { CreateDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Input longer than 60 characters is rejected whole, not truncated.
                    OutlinedTextField(value = friendQuery, onValueChange = { if (it.length <= 60) friendQuery = it }, label = { SearchFriendsLabel() })
                    Text("选择至少两位好友", modifier = Modifier.padding(vertical = 8.dp))
                    if (friends.isEmpty()) Text("暂无可选好友，请先添加好友", style = MaterialTheme.typography.bodySmall)
                    LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                        // The account is the item key, so each account may appear only once in
                        // friends.
                        items(friends, key = { item -> item.first }) { item ->
                            FriendPickItem(item, pickedState)
                        }
                    }
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
}
