/*
 * Provides the temporary-chat feature. TemporaryChatEntry places a group-chat button and a
 * floating button over the host screen, and each flag it holds swaps in a full-screen surface for
 * TemporaryChatsScreen or GroupChatsScreen. TemporaryChatsScreen wraps TemporaryChatsContent in an
 * edge-to-edge dialog. TemporaryChatsContent reads the token and account from PrefsRepository by
 * reflection, loads conversations through liveApiRequest and keeps only entries marked temporary.
 * Choosing one stores it in selected, and the list composable then renders TemporaryChatDetail
 * instead, which polls that conversation's messages and posts new ones with the same token and
 * account.
 */
package com.synonix.app.ui

import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TemporaryChatEntry(tabState: MutableIntState) {
    var showTemporaryChats by remember { mutableStateOf(false) }
    var showGroupChats by remember { mutableStateOf(false) }

    Box(
        Modifier
            .fillMaxSize()
            .zIndex(20f)
    ) {
        // The top-right text button opens the group chat screen, and the bottom-end floating
        // button below opens the temporary chat list, sitting 84 dp above the bottom edge.
        TextButton(
            onClick = { showGroupChats = true },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 66.dp, end = 16.dp),
            content = ComposableSingletonsTemporaryChats.groupChatButtonContent
        )
        FloatingActionButton(
            onClick = { showTemporaryChats = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 84.dp),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            content = ComposableSingletonsTemporaryChats.openTemporaryChatIcon
        )
        // The opaque surface fills the box, so the list replaces what is under it rather than
        // overlaying it. Its onBack clears the flag, which removes the surface together with its
        // dialog.
        if (showTemporaryChats) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(30f),
                color = MaterialTheme.colorScheme.surface
            ) {
                TemporaryChatsScreen(onBack = { showTemporaryChats = false })
            }
        }
        // The two flags are independent and can both be true. In that case the group-chat surface
        // at z-index 31 is drawn above the temporary one at 30.
        if (showGroupChats) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(31f),
                color = MaterialTheme.colorScheme.surface
            ) {
                GroupChatsScreen(onBack = { showGroupChats = false })
            }
        }
    }
}

@Composable
fun TemporaryChatsScreen(onBack: () -> Unit) {
    // Default platform width is turned off so the dialog spans the screen. With
    // decorFitsSystemWindows false, content draws under the system bars, which is why the inner
    // Box applies status, navigation and IME padding itself.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val view = LocalView.current
        // A surface luminance above 0.5 counts as light. A white surface (1.0) gives true and dark
        // bar icons, while a near-black surface (about 0.0) gives light icons.
        val isLight = MaterialTheme.colorScheme.surface.luminance() > .5f
        SideEffect {
            // 对话框窗口：去掉背景暗化，随输入法调整大小，并按背景亮度设置系统栏图标颜色。
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                window.setDimAmount(0f)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = isLight
                    isAppearanceLightNavigationBars = isLight
                }
            }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Box(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
            ) { TemporaryChatsContent(onBack = onBack) }
        }
    }
}

@Composable
private fun TemporaryChatsContent(onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository is built by class name with the application context and remembered for the
    // composition. Any lookup or constructor failure yields null instead of throwing.
    val repo = remember { runCatching {
        val cls = Class.forName("com.synonix.app.data.PrefsRepository")
        cls.getConstructor(Context::class.java).newInstance(context.applicationContext)
    }.getOrNull() }

    // 通过反射调用无参 getter，取不到 Flow 时退回空字符串。
    @Suppress("UNCHECKED_CAST")
    fun stringFlow(target: Any?, name: String): Flow<String> =
        runCatching { target?.javaClass?.getMethod(name)?.invoke(target) as? Flow<String> }.getOrNull() ?: flowOf("")

    // With a null repo or a missing getter, both flows emit only an empty string, so refresh below
    // shows the login prompt instead of calling the server.
    val tokenFlow = remember(repo) { stringFlow(repo, "getToken") }
    val token by tokenFlow.collectAsState("")
    val accountFlow = remember(repo) { stringFlow(repo, "getAccount") }
    val account by accountFlow.collectAsState("")
    val scope = rememberCoroutineScope()
    // The loading flag starts as true so the progress bar shows before the first load finishes.
    val conversations = remember { mutableStateOf(emptyList<TemporaryConversation>()) }
    val selected = remember { mutableStateOf<TemporaryConversation?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val showRequest = remember { mutableStateOf(false) }

    // Reloads the conversation list. On failure the previous list stays and only the error text
    // changes, and loading is cleared on both paths.
    suspend fun refresh() {
        // A blank token returns before any request and leaves the current list untouched.
        if (token.isBlank()) {
            loading.value = false
            error.value = "请先登录"
            return
        }
        loading.value = true
        runCatching {
            val array = liveApiRequest("conversations", token).optJSONArray("conversations")
            buildList {
                // A missing conversations array gives a length of 0, so the loop is skipped and
                // the result is an empty list, not an error.
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = array!!.getJSONObject(i)
                    if (item.optBoolean("temporary", false)) {
                        val participants = item.optJSONArray("participants")
                        var peer = ""
                        // The peer is the last participant that differs from the account.
                        // Participants ["alice", "bob"] with account "alice" give "bob". If every
                        // entry equals the account, the peer stays empty.
                        for (j in 0 until (participants?.length() ?: 0)) {
                            val participant = participants!!.optString(j)
                            if (participant != account) peer = participant
                        }
                        val names = item.optJSONObject("participantNames")
                        // optString returns an empty string for a name that is absent, and ifBlank
                        // turns that back into the peer id. So peerName falls back to the peer id
                        // when participantNames lacks it.
                        val peerName = names?.optString(peer)?.ifBlank { peer } ?: peer
                        add(
                            TemporaryConversation(
                                item.getString("id"),
                                peer,
                                peerName,
                                item.optString("temporaryExpiresAt"),
                                item.optJSONObject("lastMessage")?.optString("content") ?: ""
                            )
                        )
                    }
                }
            }
        }.onSuccess {
            conversations.value = it
            error.value = ""
        }.onFailure {
            error.value = it.message ?: "刷新失败"
        }
        loading.value = false
    }

    // Runs on entry and again whenever the collected token changes, for example from the initial
    // empty value to the stored one. The successful second load then clears the login prompt set
    // by the first pass.
    LaunchedEffect(token) { refresh() }
    // Back first closes an open conversation and only then leaves the screen.
    BackHandler { if (selected.value != null) selected.value = null else onBack() }
    // While a conversation is selected, the list is not composed at all: the detail is drawn and
    // the function returns early. The detail's back callback clears selected, which brings the
    // list back.
    selected.value?.let { conv -> TemporaryChatDetail(conv, token, account) { selected.value = null }; return }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsTemporaryChats.listBackIcon)
            Text("临时聊天", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { scope.launch { refresh() } }, content = ComposableSingletonsTemporaryChats.listRefreshIcon)
        }
        Text("无需成为好友即可建立会话；服务器会在 24 小时后断开并删除聊天及其消息。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
        // The empty placeholder appears only after loading finishes. While loading with no items,
        // the LazyColumn branch renders nothing but keeps the layout.
        if (!loading.value && conversations.value.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Rounded.ChatBubbleOutline, null, Modifier.size(48.dp), MaterialTheme.colorScheme.outline)
                    Text("暂无临时聊天", Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by conversation id, so ids must be unique within one response,
                // because LazyColumn rejects duplicate keys.
                items(conversations.value, key = { it.id }) { c ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The avatar letter is the first character of peerName,
                                // upper-cased. peerName already falls back to the peer, so the
                                // letter is blank only when the peer is.
                                Text(c.peerName.take(1).uppercase(), modifier = Modifier.width(38.dp), fontWeight = FontWeight.Bold)
                                Text(if (c.peerName.isBlank()) c.peer else c.peerName, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                Text("剩余 ${c.expiresIn()}", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                            }
                            Text(c.lastMessage.ifBlank { "点击进入临时会话" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            OutlinedButton(onClick = { selected.value = c }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null); Text("进入", Modifier.padding(start = 6.dp)) }
                        }
                    }
                }
            }
        }
        ExtendedFloatingActionButton(text = { Text("新临时聊天") }, icon = { Icon(Icons.Rounded.Add, null) }, onClick = { showRequest.value = true }, modifier = Modifier.align(Alignment.End).padding(bottom = 24.dp))
        if (showRequest.value) {
            // This state is remembered inside the if, so the field and the sending flag start
            // fresh each time the dialog opens.
            val target = remember { mutableStateOf("") }
            val sending = remember { mutableStateOf(false) }
            // Tapping outside is ignored while a request is in flight, but the cancel button below
            // has no such check.
            AlertDialog(onDismissRequest = { if (!sending.value) showRequest.value = false }, title = { Text("新临时聊天") }, text = {
                Column {
                    Text("对方会在申请列表中看到一个“临时聊天”按钮。进入后会话保留 24 小时。")
                    // Input is trimmed on every change, so spaces cannot be typed at either end: "
                    // bob " is stored as "bob".
                    OutlinedTextField(target.value, { target.value = it.trim() }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("对方账号") }, singleLine = true)
                }
            }, confirmButton = { Button(onClick = {
                sending.value = true
                scope.launch {
                    // On success the dialog closes and the list reloads in the same coroutine. On
                    // failure the message goes to the list's error text and the dialog stays open
                    // for a retry.
                    runCatching {
                        liveApiRequest("temporary-chats", token, JSONObject().put("target", target.value))
                    }.onSuccess {
                        showRequest.value = false
                        refresh()
                    }.onFailure {
                        error.value = it.message ?: "发送失败"
                    }
                    sending.value = false
                }
            }, enabled = target.value.isNotBlank() && !sending.value) { Text(if (sending.value) "正在发送" else "发送申请") } }, dismissButton = { TextButton(onClick = { showRequest.value = false }) { Text("取消") } })
        }
    }
}

/**
 * Shows one conversation's messages and a send row. It takes the token and account from the list
 * and reports back only through onBack.
 */
@Composable
private fun TemporaryChatDetail(conv: TemporaryConversation, token: String, account: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Messages reset when the conversation id changes, while the draft input is kept.
    val messages = remember(conv.id) { mutableStateOf(emptyList<TemporaryMessage>()) }
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }

    // Replaces the whole message list with page 1, holding up to 100 messages. A failed load keeps
    // the old list and shows the error.
    suspend fun refresh() {
        runCatching {
            // The id is URL-encoded so characters such as & or spaces cannot break the query
            // string.
            val path = "messages?conversationId=" + URLEncoder.encode(conv.id, "UTF-8") + "&page=1&pageSize=100"
            val array = liveApiRequest(path, token).optJSONArray("messages")
            buildList {
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = array!!.getJSONObject(i)
                    add(
                        TemporaryMessage(
                            item.getString("id"),
                            item.optString("sender"),
                            item.optString("content"),
                            item.optString("createdAt"),
                            item.optString("deliveredAt")
                        )
                    )
                }
            }
        }.onSuccess {
            messages.value = it
            error.value = ""
        }.onFailure {
            error.value = it.message ?: "消息加载失败"
        }
    }

    // 进入会话后每 3 秒轮询一次消息。
    LaunchedEffect(conv.id) { while (true) { refresh(); delay(3000) } }
    // The polling loop above stops when this composable leaves composition or conv.id changes,
    // because LaunchedEffect then cancels its coroutine.
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsTemporaryChats.chatBackIcon)
            Column(Modifier.weight(1f)) { Text(if (conv.peerName.isBlank()) conv.peer else conv.peerName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium); Text("临时聊天 · 24 小时后删除", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall) }
            IconButton(onClick = { scope.launch { refresh() } }, content = ComposableSingletonsTemporaryChats.chatRefreshIcon)
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(messages.value, key = { it.id }) { m ->
                val own = m.sender == account
                // A message counts as your own when its sender equals the account. Your own
                // messages align right in primaryContainer, and others align left in
                // surfaceVariant.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (own) Arrangement.End else Arrangement.Start) {
                    val bubble = if (own) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
                    Column(horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
                        // Bubbles wrap text at a width of at most 240 dp.
                        Text(m.content, Modifier.widthIn(max = 240.dp).background(bubble, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 7.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("输入消息") }, maxLines = 4)
            // The draft is trimmed and cleared before the request so the field empties at once,
            // and on failure the trimmed text is put back: " hi " is sent as "hi" and restored as
            // "hi". The button is enabled only for non-blank input, so a draft of only spaces is
            // never sent.
            IconButton(onClick = {
                val text = input.value.trim()
                input.value = ""
                scope.launch {
                    runCatching {
                        liveApiRequest("messages", token, JSONObject().put("conversationId", conv.id).put("content", text))
                    }.onSuccess {
                        // A successful post triggers an immediate reload instead of waiting up to
                        // 3 seconds for the next poll.
                        refresh()
                    }.onFailure {
                        error.value = it.message ?: "发送失败"
                        input.value = text
                    }
                }
            }, enabled = input.value.isNotBlank(), content = ComposableSingletonsTemporaryChats.sendIcon)
        }
    }
}
