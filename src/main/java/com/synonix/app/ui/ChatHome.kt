/*
 * Shows the signed-in account's conversation list and routes taps to private, secure, group and
 * temporary chat screens. ChatHome reads the token and account from the repository, loads
 * conversations once through homeRefresh, then keeps long-polling "updates" with a
 * per-account cursor. Both paths end in homeApplyResponse, which filters the rows, stores
 * them and the cursor in HomeMemory and pushes them into Compose state. HomeMemory also caches
 * avatars for ConversationAvatar, and the reset functions blank previews in the cached rows.
 * Sub-screens are chosen by early returns, so only one screen is shown at a time.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant

/**
 * Home screen composable; onOpenChat receives (peer, title) for ordinary private chats, while
 * secure, group and temporary chats open inside this composable.
 */
@Composable
fun ChatHome(repository: Any, onOpenChat: (String, String) -> Unit, besideList: @Composable () -> Unit = {}) {
  // The repository is read reflectively; a missing or failing getter yields an empty flow.
  fun homeFlow(source: Any, name: String): Flow<String> {
    val fallback = flowOf("")
    // A getter that returns something other than a Flow also falls back, because the failed cast
    // is caught by runCatching.
    return runCatching { source.javaClass.getMethod(name).invoke(source) as Flow<String> }.getOrElse { fallback }
  }
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // remember(repository) keeps the same flow object across recompositions so collectAsState does
  // not resubscribe; the value is "" until the first emission.
  val tokenState = remember(repository) { homeFlow(repository, "getToken") }.collectAsState("")
  val token by tokenState
  AccountVerificationGate(token)
  // Starts from ProfileCardMemory.account so a known account is available before the repository
  // flow emits.
  val accountState = remember(repository) { homeFlow(repository, "getAccount") }.collectAsState(ProfileCardMemory.account)
  val account by accountState
  // Re-seeded whenever the account changes, so that account's cached list shows at once; an
  // account with nothing cached starts empty.
  var rows by remember(account) { mutableStateOf(HomeMemory.rows[account] ?: emptyList<JSONObject>()) }
  var connected by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf("") }
  var refreshing by remember { mutableStateOf(false) }
  var showCreateChat by remember { mutableStateOf(false) }
  var contactPairs by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
  // These flags use rememberSaveable so an open group screen survives configuration changes,
  // unlike the plain remember flags.
  val showCreateGroupState = rememberSaveable { mutableStateOf(false) }
  var showCreateGroup by showCreateGroupState
  val creatingGroupState = rememberSaveable { mutableStateOf(false) }
  var creatingGroup by creatingGroupState
  val openedGroupState = rememberSaveable { mutableStateOf("") }
  var openedGroup by openedGroupState
  var showNotifications by remember { mutableStateOf(false) }
  var inboxDismissed by remember { mutableStateOf(false) }
  val preferences = remember { context.getSharedPreferences("message_notification_settings", Context.MODE_PRIVATE) }
  // Defaults to true when the preference has never been written.
  var inboxVisible by remember { mutableStateOf(preferences.getBoolean("home_inbox", true)) }
  // Keeps inboxVisible in step with the setting while this screen is composed; onDispose removes
  // the listener so it cannot outlive the composition.
  DisposableEffect(preferences) {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      if (key == "home_inbox") inboxVisible = preferences.getBoolean("home_inbox", true)
    }
    preferences.registerOnSharedPreferenceChangeListener(listener)
    onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
  }
  // A non-blank secureId switches the whole screen to the secure conversation; peer and name
  // travel with it.
  val secureIdState = rememberSaveable { mutableStateOf("") }
  var secureId by secureIdState
  val securePeerState = rememberSaveable { mutableStateOf("") }
  var securePeer by securePeerState
  val secureNameState = rememberSaveable { mutableStateOf("") }
  var secureName by secureNameState
  var showTemporary by remember { mutableStateOf(false) }
  // Restarted whenever token or account changes, which cancels the previous polling loop; nothing
  // runs until both are non-blank.
  LaunchedEffect(token, account) {
    if (token.isBlank() || account.isBlank()) return@LaunchedEffect
    homeRefresh(token, account, { refreshing = it }, { rows = it }, { connected = it }, { error = it })
    // Long-polls for updates, pausing before the next attempt when the connection drops.
    while (true) {
      // The cursor is read on every pass, so a cursor stored by homeApplyResponse
      // advances the next request; the first request uses 0. A success loops straight back into
      // the next request, and only a failure waits 2 seconds.
      runCatching {
        liveApiRequest(
          "updates?after=${HomeMemory.cursors[account] ?: 0L}&wait=8",
          token
        )
      }.onSuccess { homeApplyResponse(account, it, { rows = it }, { connected = it }, { error = it }) }
        .onFailure { connected = false; error = "连接暂时中断，正在重新连接"; delay(2_000) }
    }
  }
  // The order of these early returns sets precedence: secure chat, then notifications, create
  // chat, groups, temporary chats, then the list. The effects above are declared first, so polling
  // continues while a sub-screen is shown.
  if (secureId.isNotBlank()) {
    SecureConversationScreen(account, token, secureId, securePeer, secureName) { secureId = "" }
    return
  }
  if (showNotifications) { NotificationInboxPage { showNotifications = false }; return }
  if (showCreateChat) {
    // The picker reports whether the new chat is secure; a secure chat opens here, and any other
    // chat is handed to onOpenChat.
    CreateChatContactsScreen(token, account, { showCreateChat = false }) { peer, name, id, secure ->
      showCreateChat = false
      if (secure) {
        secureId = id
        securePeer = peer
        secureName = name
      } else onOpenChat(peer, name)
    }
    return
  }
  if (showCreateGroup) {
    // Closing clears all three group flags; opening a group stores its id and leaves creation
    // mode.
    GroupChatsScreen({ showCreateGroup = false; creatingGroup = false; openedGroup = "" }, creatingGroup, openedGroup) { openedGroup = it; creatingGroup = false }
    return
  }
  if (showTemporary) { TemporaryChatsScreen { showTemporary = false }; return }
  Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
      Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) { Text("在线聊天", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge) }
      Row(Modifier.padding(top = 6.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        HomeTag(if (connected) "在线" else "离线")
        // Read on every recomposition; a blank label is shown as "无网络".
        HomeTag(readNetworkLabel(context).ifBlank { "无网络" })
        HomeTag("ZJRawCloud")
      }
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // All creation actions stay disabled until a token is known.
        HomeAction("创建聊天", Modifier.weight(1f), token.isNotBlank()) { showCreateChat = true }
        HomeAction("创建群聊", Modifier.weight(1f), token.isNotBlank()) { creatingGroup = true; openedGroup = ""; showCreateGroup = true }
        HomeAction("临时聊天", Modifier.weight(1f), token.isNotBlank()) { showTemporary = true }
        // fresh = true makes the manual refresh use liveApiFreshRequest; the button is disabled
        // while a refresh runs, so refreshes do not overlap.
        FilledTonalIconButton({ scope.launch { homeRefresh(token, account, { refreshing = it }, { rows = it }, { connected = it }, { error = it }, fresh = true) } }, Modifier.size(32.dp), enabled = !refreshing) { Icon(Icons.Rounded.Refresh, null) }
      }
      // Dismissal is held only with remember, so the card returns when ChatHome re-enters
      // composition if the setting is still on.
      if (inboxVisible && !inboxDismissed) Surface({ showNotifications = true }, Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("站内信", style = MaterialTheme.typography.titleMedium); Text(inboxUnreadLabel(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; TextButton({ inboxDismissed = true }) { Text("关闭") } }
      }
      // The bar appears only when there is nothing to show yet, so cached rows are not hidden
      // during a refresh.
      if (refreshing && rows.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
      if (error.isNotBlank()) Text(error, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
      // Suppressed while refreshing, so the empty notice does not flash before the first response.
      if (rows.isEmpty() && !refreshing) Text("暂无聊天", Modifier.padding(top = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Conversation ids are the item keys, so they must be unique within the list.
        items(rows, key = { it.getString("id") }) { row ->
          val group = row.optString("type") == "group"
          val participants = row.optJSONArray("participants")
          // Picks the first participant other than the signed-in account: participants ["a", "b"]
          // with account "a" gives "b". It gives "" when there is no other participant.
          val peer = (0 until (participants?.length() ?: 0)).map { participants!!.optString(it) }.firstOrNull { it != account } ?: ""
          // Untitled conversations are labelled with the peer.
          val title = row.optString("title").ifBlank { peer }
          Surface(
            onClick = HomeChatClick(group, row, peer, title, onOpenChat, creatingGroupState, openedGroupState, showCreateGroupState, secureIdState, securePeerState, secureNameState),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow
          ) {
            HomeChatRow(peer, row, group, accountState, tokenState, title, participants)
          }
        }
      }
    }
  }
  // Drawn over the list only, so the pages opened above in its place are not covered.
  besideList()
}

/**
 * What a tap on a chat row opens: the group, the secure chat, or the one-to-one chat through onOpenChat.
 */
internal fun HomeChatClick(group: Boolean, row: JSONObject, peer: String, title: String, onOpenChat: (String, String) -> Unit, creatingGroup: MutableState<Boolean>, openedGroup: MutableState<String>, showCreateGroup: MutableState<Boolean>, secureId: MutableState<String>, securePeer: MutableState<String>, secureName: MutableState<String>): () -> Unit = {
  when {
    // Opens GroupChatsScreen on this group in viewing mode rather than creation mode.
    group -> { creatingGroup.value = false; openedGroup.value = row.optString("id"); showCreateGroup.value = true }
    row.optBoolean("secure") -> { secureId.value = row.optString("id"); securePeer.value = peer; secureName.value = title }
    else -> onOpenChat(peer, title)
  }
}

/**
 * A chat row's content: avatar, title, preview and unread count. participants is not read here; peer comes from it.
 */
@Composable
internal fun HomeChatRow(peer: String, row: JSONObject, group: Boolean, account: State<String>, token: State<String>, title: String, participants: JSONArray?) {
  Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    // avatarVersion is part of the avatar cache key, so a new version forces a new
    // fetch.
    ConversationAvatar(account.value, if (group) row.optString("id") else peer, token.value, row.optString("avatarVersion"), group)
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
      Text(homeMessagePreview(row.optJSONObject("lastMessage"), account.value), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
    // optInt yields 0 for a missing count, so no badge is drawn.
    val unread = row.optInt("unreadCount")
    if (unread > 0) Text(unread.toString(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
  }
}

/**
 * Loads the full conversation list once. refreshing is set around the request and is always
 * cleared, because runCatching absorbs request failures. A failure marks the screen offline and
 * shows the reconnect message, leaving the current rows unchanged.
 */
private suspend fun homeRefresh(token: String, account: String, setRefreshing: (Boolean) -> Unit, setRows: (List<JSONObject>) -> Unit, setConnected: (Boolean) -> Unit, setError: (String) -> Unit, fresh: Boolean = false) {
  if (token.isBlank()) return
  setRefreshing(true)
  runCatching { if (fresh) liveApiFreshRequest("conversations", token) else liveApiRequest("conversations", token) }
    .onSuccess { homeApplyResponse(account, it, setRows, setConnected, setError) }
    .onFailure { setConnected(false); setError("连接暂时中断，正在重新连接") }
  setRefreshing(false)
}

/**
 * Shared by the initial load and the polling loop. It replaces both the visible rows and the
 * account's cache, and marks the screen connected with no error. The cursor is updated only when
 * the response carries one, so a response without a cursor keeps the previous position.
 */
private fun homeApplyResponse(account: String, response: JSONObject, setRows: (List<JSONObject>) -> Unit, setConnected: (Boolean) -> Unit, setError: (String) -> Unit) {
  val array = response.optJSONArray("conversations")
  // A missing array yields an empty list, which clears the rows. Temporary and archived
  // conversations are dropped: three conversations with one archived leave two rows.
  val sourceRows = List(array?.length() ?: 0) { array!!.getJSONObject(it) }.filter { !it.optBoolean("temporary", false) && !it.optBoolean("archived", false) }
  setRows(sourceRows)
  HomeMemory.rows[account] = sourceRows
  setConnected(true); setError("")
  if (response.has("cursor")) HomeMemory.cursors[account] = response.optLong("cursor")
}

/**
 * Small outlined label used for the status tags.
 */
@Composable
private fun HomeTag(label: String) {
  Surface(shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { Text(label, Modifier.padding(horizontal = 7.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall) }
}

/**
 * Compact button with an add icon, used for the three creation actions.
 */
@Composable
private fun HomeAction(label: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) { Button(onClick, modifier.height(32.dp), enabled = enabled, contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)) { Icon(Icons.Rounded.Add, null, Modifier.size(14.dp)); Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1) } }

/**
 * Builds "status · body". The body is "[附件]" for attachments and "[讯息]" for blank content. Status
 * checks run in order: own message to more than one recipient uses groupReadStatus; someone else's
 * message uses readByMe; own message with a valid readAt is "已读"; a valid deliveredAt gives "未读",
 * or "已送达" when readReceiptAvailable is false; otherwise "服务器保存". An own attachment with a valid
 * deliveredAt and receipts unavailable gives "已送达 · [附件]".
 */
fun homeMessagePreview(message: JSONObject?, account: String): String {
  // A conversation with no last message gets this text alone, without a status.
  if (message == null) return "暂无消息"
  val body = if (message.optString("type") == "attachment") "[附件]" else message.optString("content").ifBlank { "[讯息]" }
  val status = when {
    message.optString("sender") == account && message.optInt("recipientCount") > 1 -> groupReadStatus(message)
    message.optString("sender") != account -> if (!message.optBoolean("readByMe")) "未读" else "已读"
    validReceiptStamp(message, "readAt").isNotBlank() -> "已读"
    validReceiptStamp(message, "deliveredAt").isNotBlank() -> if (message.optBoolean("readReceiptAvailable", true)) "未读" else "已送达"
    else -> "服务器保存"
  }
  return "$status · $body"
}

/**
 * Draws a conversation's avatar. Groups always show an icon and never fetch. Private avatars come
 * from HomeMemory.avatars or from one fetch per key. The key joins kind, owner, peer and version,
 * so each owner's view and each avatar version is cached separately.
 */
@Composable
fun ConversationAvatar(owner: String, peer: String, token: String, version: String, group: Boolean) {
  val key = (if (group) "group:" else "private:") + owner + ":" + peer + ":" + version
  var bitmap by remember(key) { mutableStateOf<Bitmap?>(if (group) null else HomeMemory.avatars[key]) }
  LaunchedEffect(key, token) {
    if (group || bitmap != null || token.isBlank()) return@LaunchedEffect
    // Avatar lookups for the same key are throttled to one per minute.
    val fetched = HomeMemory.avatarFetchedAt[key] ?: 0L
    // The time is recorded before the request, so even a failed lookup blocks retries for 60
    // seconds: a lookup at t and a recomposition at t + 30 s makes no second request.
    if (System.currentTimeMillis() - fetched <= 60_000L) return@LaunchedEffect
    HomeMemory.avatarFetchedAt[key] = System.currentTimeMillis()
    // Decoding runs on the IO dispatcher. A blank or undecodable avatar yields null, which leaves
    // both the cache and the icon unchanged. When the cache already holds more than 200 bitmaps it
    // is emptied before the new one is stored.
    runCatching {
      // The peer is URL-encoded because it is placed in the query string.
      val response = liveApiRequest("profile/avatar?account=" + URLEncoder.encode(peer, "UTF-8"), token)
      withContext(Dispatchers.IO) {
        val encoded = response.optString("avatar")
        if (encoded.isBlank()) null else Base64.decode(encoded, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
      }
    }.onSuccess { loaded -> if (loaded != null) { if (HomeMemory.avatars.size > 200) HomeMemory.avatars.clear(); HomeMemory.avatars[key] = loaded; bitmap = loaded } }
  }
  Surface(Modifier.size(48.dp), shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
    Box(contentAlignment = Alignment.Center) {
      if (!group && bitmap != null) Image(bitmap!!.asImageBitmap(), "联系人头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      else Icon(if (group) Icons.Rounded.Groups else Icons.Rounded.Person, if (group) "群聊" else "尚未设置头像")
    }
  }
}
