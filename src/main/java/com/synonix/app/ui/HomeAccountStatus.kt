/*
 * Draws two Compose status strips for the signed-in account and the server connection, plus
 * helpers that fetch the profile avatar and send API requests. Both composables find the
 * preferences repository and the client-state singleton by reflection and fall back to fixed flows
 * ("", false, "offline") when a class or getter is missing, so the strip still renders. The home
 * strip shows an avatar or initial; the account strip polls server load every 15 seconds while
 * connected. Both pass a state string to StatusPill, which picks the colours. Reads go through
 * PageReadCache, and writes invalidate the cached pages they touch.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Header bar with a round avatar and two pills, one for the online flag and one for the connection
 * state.
 */
@Composable
fun HomeAccountStatus() {
    val context = LocalContext.current
    // Stays null if the class or its Context constructor can't be reached, which makes every flow
    // below fall back to an empty string.
    val prefs = remember { runCatching { Class.forName("com.synonix.app.data.PrefsRepository").getConstructor(Context::class.java).newInstance(context.applicationContext) }.getOrNull() }
    // Calls a no-argument getter by name; a missing method, a thrown error or a non-Flow result
    // all give flowOf(""), so that value reads as blank.
    fun stringFlow(value: Any?, method: String): Flow<String> = runCatching { (value?.javaClass?.getMethod(method)?.invoke(value) as? Flow<String>) }.getOrNull() ?: flowOf("")
    val accountFlow = remember(prefs) { stringFlow(prefs, "getAccount") }
    val account by accountFlow.collectAsState("")
    val nicknameFlow = remember(prefs) { stringFlow(prefs, "getProfileNickname") }
    val nickname by nicknameFlow.collectAsState("")
    val tokenFlow = remember(prefs) { stringFlow(prefs, "getToken") }
    val token by tokenFlow.collectAsState("")

    val clientState = remember { runCatching { Class.forName("com.synonix.app.data.ClientState").getField("INSTANCE").get(null) }.getOrNull() }
    val connectedFlow = remember(clientState) { runCatching { (clientState?.javaClass?.getMethod("getConnected")?.invoke(clientState) as? Flow<Boolean>) }.getOrNull() ?: flowOf(false) }
    val connectionFlow = remember(clientState) { runCatching { (clientState?.javaClass?.getMethod("getConnection")?.invoke(clientState) as? Flow<String>) }.getOrNull() ?: flowOf("offline") }
    // Seeding from StateFlow.value shows the current state on the first frame instead of briefly
    // showing false; a plain Flow starts at false.
    val connectState = connectedFlow.collectAsState(initial = (connectedFlow as? StateFlow<Boolean>)?.value ?: false)
    val connectionState = connectionFlow.collectAsState(initial = (connectionFlow as? StateFlow<String>)?.value ?: "offline")
    // Keyed on account, so switching accounts resets the bitmap to the cached avatar for the new
    // account, or null if none is stored.
    val avatar = remember(account) { mutableStateOf(ProfileCardMemory.avatar(context.applicationContext, account)) }

    // Reruns whenever account or token changes, but fetches only when nothing is cached and both
    // are non-blank; a failed load leaves null, so the initial letter stays.
    LaunchedEffect(account, token) {
        if (avatar.value == null && account.isNotBlank() && token.isNotBlank()) {
            avatar.value = loadProfileAvatar(context.applicationContext, account, token)
        }
    }

    // Any connection value not listed, such as an empty string, falls back to the offline label.
    val statusText = when (connectionState.value) { "connected" -> "已连接"; "reconnecting" -> "重连中"; "offline" -> "离线"; "signed_out" -> "未登录"; "expired" -> "登录过期"; else -> "离线" }
    // Falls back from nickname to account to "SynoNix", so the title is never blank.
    val title = nickname.ifBlank { account.ifBlank { "SynoNix" } }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Surface(Modifier.fillMaxWidth().height(76.dp), color = MaterialTheme.colorScheme.surface) {
            Row(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Surface(Modifier.size(52.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                    val bitmap = avatar.value
                    if (bitmap != null) {
                        Image(bitmap.asImageBitmap(), contentDescription = "我的头像", Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            // Locale.ROOT keeps uppercasing independent of the device locale, e.g.
                            // nickname "alice" shows "A".
                            val initial = (title.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "Z")
                            Text(initial, color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The online pill is green only when connected, amber when disconnected but the
                // connection is reconnecting, and red otherwise.
                StatusPill("在线状态", if (connectState.value) "在线" else "离线", if (connectState.value) "connected" else if (connectionState.value == "reconnecting") "reconnecting" else "offline", Modifier.weight(1f))
                StatusPill("服务器状态", statusText, connectionState.value, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Account-page strip that pairs the online flag with a live server-load reading.
 */
@Composable
fun MyAccountStatus() {
    val clientState = remember { runCatching { Class.forName("com.synonix.app.data.ClientState").getField("INSTANCE").get(null) }.getOrNull() }
    val connectedFlow = remember(clientState) { runCatching { (clientState?.javaClass?.getMethod("getConnected")?.invoke(clientState) as? Flow<Boolean>) }.getOrNull() ?: flowOf(false) }
    val connectionFlow = remember(clientState) { runCatching { (clientState?.javaClass?.getMethod("getConnection")?.invoke(clientState) as? Flow<String>) }.getOrNull() ?: flowOf("offline") }
    val connected = connectedFlow.collectAsState(initial = (connectedFlow as? StateFlow<Boolean>)?.value ?: false)
    val connection = connectionFlow.collectAsState(initial = (connectionFlow as? StateFlow<String>)?.value ?: "offline")
    val context = LocalContext.current
    // Seeded from ServerLoadMemory, so reopening the screen shows the last known load instead of
    // starting at "checking".
    val serverState = remember { mutableStateOf(ServerLoadMemory.value) }
    // Keyed on the connection value only: leaving "connected" cancels this effect and ends the
    // loop at its next delay, and a later token change does not restart polling.
    LaunchedEffect(connection.value) {
        if (connection.value == "connected") {
            val prefs = Class.forName("com.synonix.app.data.PrefsRepository")
                .getConstructor(android.content.Context::class.java)
                .newInstance(context.applicationContext)
            val prefsFlow = prefs.javaClass.getMethod("getToken").invoke(prefs) as kotlinx.coroutines.flow.Flow<String>
            // first() takes the token once; a blank token skips polling entirely.
            val token = prefsFlow.first()
            if (token.isNotBlank()) {
                // Poll the server load every 15 seconds while connected.
                while (true) {
                    // Uses the forced read path, so each poll passes force = true to PageReadCache
                    // instead of the plain cached read.
                    runCatching { liveApiFreshRequest("server/status", token) }
                        .onSuccess {
                            serverState.value = it.optString("state")
                            ServerLoadMemory.value = serverState.value
                        }
                        .onFailure { if (it is CancellationException) throw it; serverState.value = "error" }
                    delay(15_000)
                }
            }
        }
    }
    // While connected, an unknown or blank server state, including the starting value, reads as
    // "checking".
    val label = when (connection.value) { "connected" -> when (serverState.value) { "normal" -> "正常"; "busy" -> "繁忙"; "idle" -> "空闲"; "error" -> "检测失败"; else -> "检测中" }; "reconnecting" -> "重连中"; "offline" -> "离线"; "signed_out" -> "未登录"; "expired" -> "登录过期"; else -> "离线" }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatusPill("在线状态", if (connected.value) "在线" else "离线", if (connected.value) "connected" else if (connection.value == "reconnecting") "reconnecting" else "offline", Modifier.weight(1f))
            // While connected, an error is shown red, busy is shown amber, and other values take
            // their colour from the connection state.
            StatusPill("服务器状态", label, when { connection.value != "connected" -> connection.value; serverState.value == "error" -> "offline"; serverState.value == "busy" -> "reconnecting"; else -> connection.value }, Modifier.weight(1f))
        }
    }
}

/**
 * Two-line pill with a coloured dot and label over a value; only "connected" gets the
 * primary-container highlight.
 */
@Composable
private fun StatusPill(label: String, value: String, state: String, modifier: Modifier = Modifier) {
    val selected = state == "connected"
    val container = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
    val color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    // For example, "reconnecting" gives an amber dot, while "offline", "expired" or any unknown
    // string uses the theme's error colour.
    val stateColor = when (state) { "connected" -> Color(0xFF2E7D32); "reconnecting" -> Color(0xFFF9A825); else -> MaterialTheme.colorScheme.error }
    Surface(modifier.heightIn(min = 52.dp), shape = RoundedCornerShape(18.dp), color = container) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Surface(Modifier.size(8.dp), shape = CircleShape, color = stateColor) {}
                Text(label, Modifier.padding(start = 6.dp), color = color, style = MaterialTheme.typography.labelSmall)
            }
            Text(value, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Runs on the IO dispatcher and turns any failure into null, whether from the request, a missing
 * "avatar" field or bad Base64. An undecodable image also gives null from decodeByteArray. Only a
 * decoded bitmap is stored in ProfileCardMemory, so a failed load is retried by the next call.
 */
suspend fun loadProfileAvatar(context: android.content.Context, account: String, token: String): Bitmap? = withContext(Dispatchers.IO) {
    val value = runCatching {
        // The account is URL-encoded into the query, e.g. "a b&c" becomes "a+b%26c". With no body,
        // the request goes through the cached read path.
        val response = liveApiRequest("profile/avatar?account=${URLEncoder.encode(account, "UTF-8")}", token)
        val bytes = Base64.decode(response.getString("avatar"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
    if (value != null) ProfileCardMemory.putAvatar(context.applicationContext, account, value)
    value
}

// Calls LiveApi.request reflectively, handing it this coroutine's continuation.
suspend fun rawLiveApiRequest(route: String, token: String, body: JSONObject? = null): JSONObject =
    // invokeObjectSuspend passes the finished JSONObject or the suspension marker straight back, and
    // rethrows a failure from before the request suspends as itself, not the reflective wrapper.
    invokeObjectSuspend("com.synonix.app.data.LiveApi", "request", arrayOf(String::class.java, String::class.java, JSONObject::class.java), arrayOf(route, token, body)) as JSONObject

/**
 * A null body marks a read, which goes through PageReadCache; any request with a body is sent
 * directly and then clears the affected cached pages.
 */
suspend fun liveApiRequest(route: String, token: String, body: JSONObject? = null): JSONObject {
    if (body == null) return PageReadCache.read(route, token) { rawLiveApiRequest(route, token) }
    val result = rawLiveApiRequest(route, token, body)
    // Writes drop the cached pages they affect.
    when (val path = route.substringBefore('?')) {
        in setOf("contacts", "contact-settings", "conversation-settings", "conversations", "messages/clear", "messages/clear-all", "profile", "profile/avatar", "profile/board") -> PageReadCache.invalidate(token)
        else -> {
            // Prefix rules apply only when the exact path is not in the set above: "inbox/..."
            // clears inbox pages, "email/..." clears the email status page, and "moments..."
            // clears everything for the token. Any other write leaves the cache untouched.
            if (route.startsWith("inbox/")) PageReadCache.invalidate(token, "inbox")
            else if (route.startsWith("email/")) PageReadCache.invalidate(token, "email/status")
            else if (route.startsWith("moments")) PageReadCache.invalidate(token)
        }
    }
    return result
}

/**
 * Same fetch as a plain read but with force set; this is the path the server-status polling loop
 * uses for every check.
 */
suspend fun liveApiFreshRequest(route: String, token: String): JSONObject = PageReadCache.read(route, token, force = true) { rawLiveApiRequest(route, token) }
