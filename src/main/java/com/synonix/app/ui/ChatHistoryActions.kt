/*
 * Clears a user's chat history from a settings row and compares history pages by message id. The
 * composable reads the token through a preferences object built by reflection and asks for
 * confirmation. It then calls the clear-all endpoint, drops matching entries from LiveApi's
 * in-memory history under its lock, and resets home history. historyFirstPageMatches stands alone.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Removes the cleared conversations from LiveApi's in-memory history. The ids come from the
 * response's conversationIds array, or else from a non-blank conversationId as a one-element
 * array. With neither, the array is empty and nothing is removed.
 */
suspend fun clearNativeChatCache(token: String, response: JSONObject) {
    val ids = response.optJSONArray("conversationIds") ?: JSONArray().apply {
        val single = response.optString("conversationId").takeIf { it.isNotBlank() }
        if (single != null) put(single)
    }
    // Any failure here, such as a missing field or a failed cast, is swallowed, so the caller
    // still treats the clear as successful.
    runCatching {
        // LiveApi keeps its history cache private, so it is reached by reflection.
        val apiClass = Class.forName("com.synonix.app.data.LiveApi")
        val historyLock = apiClass.getDeclaredField("historyLock").apply { isAccessible = true }.get(null) as Mutex
        val historyMap = apiClass.getDeclaredField("history").apply { isAccessible = true }.get(null) as MutableMap<String, Any?>
        historyLock.withLock {
            for (index in 0 until ids.length()) {
                // Cache keys join token and id, so token t with id 7 gives "t:7".
                historyMap.remove("$token:${ids.optString(index)}")
            }
        }
    }
}

@Composable
fun ClearAllChatHistoryRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once via its Context constructor, using the application context rather than the
    // current one.
    val prefs = remember {
        val prefsClass = Class.forName("com.synonix.app.data.PrefsRepository")
        prefsClass.getConstructor(Context::class.java).newInstance(context.applicationContext)
    }
    val token by remember(prefs) {
        // If getToken is missing or fails, an empty token is used, which keeps the clear button
        // disabled.
        try {
            prefs.javaClass.getMethod("getToken").invoke(prefs) as Flow<String>
        } catch (_: Throwable) {
            flowOf("")
        }
    }.collectAsState(initial = "")
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        OutlinedButton(
            onClick = { confirm = true; result = "" },
            enabled = token.isNotBlank() && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("清空全部聊天记录")
        }
        if (result.isNotBlank()) Text(result, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { if (!busy) confirm = false },
            title = { Text("清空聊天记录") },
            text = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            // The three steps run in order. A throw in one skips the rest and
                            // shows its message or a fallback text. Either way the dialog closes.
                            runCatching {
                                val response = liveApiRequest("messages/clear-all", token, JSONObject())
                                clearNativeChatCache(token, response)
                                resetAllHomeHistory(ProfileCardMemory.account)
                            }
                                .onSuccess { result = "全部聊天记录已清空"; confirm = false }
                                .onFailure { result = it.message ?: "清空失败，请重试"; confirm = false }
                            // Reset after both outcomes so the buttons are enabled again.
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text(if (busy) "清空中" else "清空") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }, enabled = !busy) { Text("取消") } },
        )
    }
}

/**
 * Returns true when every incoming message id equals the id at the same index in old. Extra old
 * rows are ignored, and a missing messages array gives false. With old ids a,b,c, incoming a,b
 * matches while a,x does not, and an empty array always matches.
 */
fun historyFirstPageMatches(old: List<*>, response: JSONObject): Boolean {
    val rows = response.optJSONArray("messages") ?: return false
    var index = 0
    while (index < rows.length()) {
        // A missing or non-object old row becomes null, which never equals the id string of an
        // incoming object.
        val current = old.getOrNull(index) as? JSONObject
        val incoming = rows.optJSONObject(index)
        if (current?.optString("id") != incoming?.optString("id")) return false
        index += 1
    }
    return true
}
