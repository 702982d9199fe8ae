/*
 * Shows the private-message screen for one peer account before a chat is open, and swaps in the
 * full chat once the server allows it. A LaunchedEffect reads the stored token, then polls the
 * moment-private endpoint every 10 seconds and keeps the returned request object and a ready flag
 * in Compose state. While not ready, the receiving side gets an accept button and the sending side
 * gets a text box with a server-reported remaining count. Sends carry a saveable request id that
 * is kept across failed attempts and replaced only after a success.
 */
package com.synonix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.data.PrefsRepository
import com.synonix.app.ui.EnhancedLiveChatDetail
import com.synonix.app.ui.liveApiFreshRequest
import com.synonix.app.ui.liveApiRequest
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

class MomentPrivateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            M3EAppTheme("system") {
                // Missing extras become empty strings, and finishing the activity is the page's
                // back action.
                MomentPrivatePage(intent.getStringExtra("account").orEmpty(), intent.getStringExtra("name").orEmpty(), intent.getStringExtra("momentId").orEmpty()) { finish() }
            }
        }
    }
}

@Composable
private fun MomentPrivatePage(peer: String, name: String, momentId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { PrefsRepository(ctx.applicationContext) }
    var token by remember { mutableStateOf("") }
    var request by remember { mutableStateOf<JSONObject?>(null) }
    var ready by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var input by rememberSaveable { mutableStateOf("") }
    // Saveable, so a retry after a configuration change still sends the same id; token, request
    // and ready are not saved and come back from the effect's next read and poll.
    var requestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val sendingRequestId = rememberSaveable { mutableStateOf("") }
    // Falls back to the account when no name extra is given, as when opened from a notification
    // with only the account.
    val title = name.ifBlank { peer }

    // ready is true when the server reports canChat or the request is accepted; a missing request
    // counts as not accepted. Each poll assigns ready again, so it can turn back to false.
    suspend fun refresh() {
        val result = liveApiFreshRequest("moment-private?account=${URLEncoder.encode(peer, "UTF-8")}", token)
        request = result.optJSONObject("request")
        ready = result.optBoolean("canChat") || request?.optBoolean("accepted") == true
    }

    // Polls the private-message state every 10 seconds once a token is available
    LaunchedEffect(peer) {
        // Only the first token emission is used; a blank token shows the login message and no
        // polling starts.
        token = repo.token.first()
        if (token.isBlank()) error = "请先登录"
        else while (true) {
            // A failed poll only sets the error text and the loop keeps going.
            runCatching { refresh() }.onFailure { error = it.message ?: "私信加载失败" }
            delay(10_000)
        }
    }

    BackHandler(onBack = onBack)

    // Once ready, the whole page is the chat detail with an empty extra callback, and the return
    // skips the pending-request layout below.
    if (ready) {
        EnhancedLiveChatDetail(
            repo,
            peer,
            title,
            onBack,
            {},
        )
        return
    }
    // incoming chooses the accept button over the text box; remaining falls back to 5 when there
    // is no request or no such field.
    val incoming = request?.optBoolean("incoming") == true
    val remaining = request?.optInt("remaining", 5) ?: 5
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "返回",
                )
            }
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        Text(
            if (incoming) "对方向您发送了私信。您可选择是否继续聊天。"
            else "对方确认前，最多发送5条纯文字；剩余 $remaining 条。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        val messages = request?.optJSONArray("messages")
        // A null array gives the range 0 until 0, so the !! is only reached when messages is
        // non-null.
        val list = (0 until (messages?.length() ?: 0)).map { messages!!.getJSONObject(it) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(list, key = { it.getString("id") }) { item ->
                val mine = item.getString("from") != peer
                // Messages whose sender differs from the peer count as the user's own and align to
                // the end.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                ) {
                    // Each bubble takes 78% of the row width, colored by who sent it.
                    Text(
                        item.getString("content"),
                        modifier = Modifier
                            .fillMaxWidth(0.78f)
                            .background(if (mine) Color(0xFF95EC69) else Color(0xFFF7F7F7))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
        if (error.isNotBlank()) Text(
            error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        if (incoming) {
            // A successful accept stores the returned object and sets ready at once, switching to
            // the chat without waiting for the next poll.
            Button(
                onClick = {
                    scope.launch {
                        sending = true
                        error = ""
                        runCatching {
                            liveApiRequest(
                                "moment-private/accept",
                                token,
                                JSONObject().put("account", peer),
                            )
                        }.onSuccess {
                            request = it
                            ready = true
                        }.onFailure {
                            error = it.message ?: "处理失败"
                        }
                        // Runs after either outcome, so the button is enabled again even after a
                        // failure.
                        sending = false
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("继续聊天") }
        } else {
            // An edit that would make the text longer than 500 characters is dropped and the
            // previous text stays; typing stops when no remaining messages are left.
            OutlinedTextField(
                input,
                { if (it.length <= 500) input = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending && remaining > 0 && token.isNotBlank(),
                label = { Text("纯文字私信") },
                supportingText = { Text("${input.length}/500") },
                maxLines = 4,
            )
            Button(
                onClick = {
                    scope.launch {
                        // Surrounding whitespace is trimmed before sending; blank text returns
                        // before any state changes.
                        val text = input.trim()
                        if (text.isBlank()) return@launch
                        // Pins the current request id for this send; a failed send leaves both
                        // values set, so a retry sends the same requestId and the same message id
                        // mpm_ plus that id.
                        if (sendingRequestId.value != requestId) {
                            sendingRequestId.value = requestId
                        }
                        sending = true
                        error = ""
                        runCatching {
                            liveApiRequest(
                                "moment-private/send",
                                token,
                                JSONObject()
                                    .put("requestId", sendingRequestId.value)
                                    .put("peer", peer)
                                    .put("momentId", momentId)
                                    .put(
                                        "message",
                                        JSONObject()
                                            .put("id", "mpm_${sendingRequestId.value}")
                                            .put("type", "text")
                                            .put("content", text),
                                    ),
                            )
                        }.onSuccess {
                            // The response replaces the request, which updates the remaining
                            // count, and a new request id is drawn so the next message gets fresh
                            // ids.
                            request = it
                            input = ""
                            requestId = UUID.randomUUID().toString()
                            sendingRequestId.value = ""
                        }.onFailure {
                            // On failure the input and ids stay as they were, ready for a retry
                            // with the same ids.
                            error = it.message ?: "发送失败"
                        }
                        sending = false
                    }
                },
                enabled = !sending && remaining > 0 && input.isNotBlank() &&
                    token.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (sending) "正在发送…" else "发送私信") }
        }
    }
}
