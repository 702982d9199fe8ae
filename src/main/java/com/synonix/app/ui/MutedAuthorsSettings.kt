/*
 * Shows a screen listing the muted authors for the current inbox token, with a button to unmute
 * each one. The local suspend load() fetches the list and fills three pieces of remembered state:
 * rows, loading and error. The header, progress bar, error text, empty message and list all redraw
 * from that state. load() runs on first display, whenever the token changes, from the refresh
 * button, and after each successful unmute.
 */
package com.synonix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MutedAuthorsSettingsPage(onBack: () -> Unit) {
    val token = inboxToken()
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    suspend fun load() {
        // With no token, no request is made and the empty-list message shows.
        if (token.isBlank()) return
        // loading is set back to false after both success and failure, so the refresh button is
        // enabled again either way.
        loading.value = true
        runCatching {
            // If the response is not a JSONObject, the cast throws. runCatching catches it and
            // sends it to onFailure, just like a network error.
            liveApiFreshRequest("moments/muted-authors", token) as JSONObject
        }.onSuccess { payload ->
            val authors = payload.optJSONArray("authors")
            // A missing "authors" array gives length 0 and an empty list. For example,
            // [{"account":"a1"},{"account":"b2","handle":"Bee"}] becomes [("a1","a1"),
            // ("b2","Bee")].
            rows.value = List(authors?.length() ?: 0) { index ->
                val item = authors!!.getJSONObject(index)
                // getString throws if "account" is missing, which fails the whole load and leaves
                // the previous rows in place. A missing handle falls back to the account.
                item.getString("account") to item.optString("handle", item.getString("account"))
            }
            error.value = ""
        }.onFailure { error.value = it.message ?: "加载失败" }
        loading.value = false
    }
    // Keyed on token, so a new token cancels any running load and fetches again.
    LaunchedEffect(token) { load() }
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            IconButton(onClick = onBack) { AppIcon(AppIconName.CHEVRON_LEFT, contentDescription = "返回") }
            Text(
                text = "已屏蔽作者",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Disabled while a load is running, which stops overlapping refreshes from writing
            // rows in an unpredictable order.
            IconButton(onClick = { scope.launch { load() } }, enabled = !loading.value) {
                AppIcon(AppIconName.ROTATE, contentDescription = "刷新")
            }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // Also shows after a failed first load, together with the error text.
        if (!loading.value && rows.value.isEmpty()) {
            Text("暂无屏蔽的作者", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The account is the item key, and LazyColumn needs keys to be unique. A duplicate
            // account in the payload would therefore break the list.
            items(rows.value, key = { it.first }) { (targetAccount, targetHandle) ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(12.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(targetHandle, color = MaterialTheme.colorScheme.primary)
                            Text(targetAccount, style = MaterialTheme.typography.bodySmall)
                        }
                        Button(
                            onClick = {
                                scope.launch {
                                    runCatching {
                                        // The account is URL-encoded so it can be placed in the
                                        // path. Each tap sends a new random operationId.
                                        liveApiJsonRequest(
                                            "moments/muted-authors/${targetAccount.urlEncode()}",
                                            token.trim(),
                                            method = "DELETE",
                                            body = JSONObject().put("operationId", UUID.randomUUID().toString()),
                                        )
                                        // Runs only if the DELETE did not throw, so a failed
                                        // unmute keeps the current list and shows only the error.
                                        load()
                                    }.onFailure { error.value = it.message ?: "取消屏蔽失败" }
                                }
                            },
                        ) { Text("取消屏蔽") }
                    }
                }
            }
        }
    }
}
