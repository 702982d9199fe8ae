/*
 * Shows a banner asking the user to verify their email, based on a status JSON cached per token.
 * The composable builds a preferences object by reflection, collects its token flow, and on each
 * new token runs liveApiRequest("email/status", token), storing the result in the shared
 * EmailDeadlineMemory.states map. Rendering reads that map, so the banner appears only when a
 * status for the current token is cached and is not marked verified.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import org.json.JSONObject

@Composable
fun EmailDeadlineNotice(onVerify: () -> Unit) {
    val context = LocalContext.current
    // The preferences repository is resolved by name at runtime.
    val prefs = remember {
        // The class must exist and have a public constructor taking a Context; unlike the token
        // lookup below, a failure here is not caught.
        Class.forName("com.synonix.app.data.PrefsRepository").getConstructor(Context::class.java)
            .newInstance(context.applicationContext)
    }
    // Falls back to an empty token when the repository has no usable token flow.
    val tokenFlow = remember(prefs) {
        runCatching {
            @Suppress("UNCHECKED_CAST")
            prefs.javaClass.getMethod("getToken").invoke(prefs) as Flow<String>
        }.getOrDefault(flowOf(""))
    }
    val token by tokenFlow.collectAsState(initial = "")
    // Read during composition, so on first showing a token this is null unless an earlier
    // composition cached it.
    val status = EmailDeadlineMemory.states[token]
    LaunchedEffect(token) {
        if (token.isBlank()) return@LaunchedEffect
        // A failed request is swallowed, which leaves the banner hidden when nothing is cached.
        runCatching { liveApiRequest("email/status", token) }.onSuccess {
            // Clears the whole cache once it holds five or more entries, so with five tokens
            // cached a sixth leaves just one.
            if (EmailDeadlineMemory.states.size > 4) EmailDeadlineMemory.states.clear()
            EmailDeadlineMemory.states[token] = it
        }
    }
    // optBoolean yields false for a missing key, so a status lacking "verified" still shows the
    // banner.
    if (status == null || status.optBoolean("verified")) return
    Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // restrictionsActive picks between restricted-account and pending-verification
                // wording for both texts.
                Text(if (status.optBoolean("restrictionsActive")) "只读账号 · 未认证用户" else "邮箱待验证", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
                Text(if (status.optBoolean("restrictionsActive")) "已限制为单设备只读。可下载云端数据、查看历史副本；认证后恢复。" else "请在14天内认证邮箱，到期旧凭证失效并降级为单设备只读账号。", style = MaterialTheme.typography.bodySmall)
                // optLong gives 0 when the key is absent, which skips the deadline line; the value
                // is used as epoch milliseconds.
                val due = status.optLong("verificationDueAt")
                if (due > 0) Text("截止 ${DateFormat.getDateInstance().format(Date(due))}", style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = onVerify) { Text("去验证") }
        }
    }
}
