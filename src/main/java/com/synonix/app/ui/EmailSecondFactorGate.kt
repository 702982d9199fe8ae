/*
 * Shows a dialog that the user cannot dismiss when the server reports a pending email
 * second-factor challenge for the token. A looping effect refreshes the challenge every 30
 * seconds. The dialog appears once the challenge is pending and its deferral has passed. Gates
 * share one prompt slot, SecondFactorPrompt.owner, and only the gate holding it draws the dialog.
 * From the dialog the user can request and enter a six-digit code, postpone, or refuse, and
 * refusing signs out and restarts MainActivity.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun EmailSecondFactorGate(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Identity object compared by reference against the shared slot, so it must survive
    // recompositions.
    val owner = remember { Any() }
    // Keyed on token, so a new token resets the challenge, the code step and the typed code, while
    // busy and message carry over.
    var challenge by remember(token) { mutableStateOf<JSONObject?>(null) }
    var codeEntry by remember(token) { mutableStateOf(false) }
    var code by remember(token) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    DisposableEffect(token) {
        // Clears the slot only if this gate still holds it, leaving another gate's claim intact.
        onDispose { if (SecondFactorPrompt.owner === owner) SecondFactorPrompt.owner = null }
    }
    LaunchedEffect(token) {
        // Without a token nothing is fetched, so challenge stays null and no dialog shows.
        if (token.isBlank()) return@LaunchedEffect
        while (true) {
            // A failed or non-object response is swallowed, and the last known challenge is kept
            // until the next round.
            runCatching { liveApiFreshRequest("email/second-factor/status", token) as JSONObject }.onSuccess { challenge = it }
            delay(30_000)
        }
    }
    // A missing deferredUntil reads as 0, so a pending challenge shows at once, while one deferred
    // an hour ahead yields null.
    val current = challenge?.takeIf { it.optBoolean("pending") && it.optLong("deferredUntil") <= System.currentTimeMillis() }
    // The slot is written after composition, not during it. A gate that finds it already taken
    // stays hidden.
    SideEffect {
        if (current != null && SecondFactorPrompt.owner == null) SecondFactorPrompt.owner = owner
        if (current == null && SecondFactorPrompt.owner === owner) SecondFactorPrompt.owner = null
    }
    // Returning early while another gate owns the slot keeps dialogs from stacking.
    if (current == null || SecondFactorPrompt.owner !== owner) return
    // The empty dismiss handler means outside taps and back do nothing, so only the buttons close
    // the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(enabled = !busy && (!codeEntry || code.length == 6), onClick = {
            if (!codeEntry) codeEntry = true else scope.launch {
                // busy disables every button until the request ends, blocking duplicate
                // submissions. On success the challenge and the token's EmailDeadlineMemory entry
                // are dropped.
                busy = true; runCatching {
                    liveApiRequest("email/second-factor/verify", token, JSONObject().put("id", current.getString("id")).put("code", code)) as JSONObject
                }.onSuccess { challenge = null; EmailDeadlineMemory.states.remove(token) }.onFailure { message = it.message ?: "验证失败" }
                busy = false
            }
        }) { Text(if (codeEntry) "确认验证" else "现在验证") } },
        dismissButton = { Row {
            // Postponing hides the dialog locally, and a later poll shows it again only once the
            // server's deferredUntil has passed.
            TextButton(enabled = !busy, onClick = { scope.launch { busy = true; runCatching { decide(token, current, context, "later"); challenge = null }.onFailure { message = it.message ?: "操作失败" }; busy = false } }, content = `ComposableSingletons$EmailSecondFactorGateKt`.laterButtonText)
            TextButton(enabled = !busy, onClick = { scope.launch { busy = true; runCatching { decide(token, current, context, "refuse"); challenge = null }.onFailure { message = it.message ?: "退出失败" }; busy = false } }, content = `ComposableSingletons$EmailSecondFactorGateKt`.refuseButtonText)
        } },
        title = `ComposableSingletons$EmailSecondFactorGateKt`.secondFactorTitle,
        text = { Column {
            Text("管理员请求再次确认您的邮箱：${current.optString("email")}")
            Text("可以现在验证或稍后处理；拒绝验证会退出至登录页。")
            // Input is limited to six digits, matching the confirm button's length check.
            if (codeEntry) OutlinedTextField(value = code, onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it }, modifier = Modifier.fillMaxWidth(), label = `ComposableSingletons$EmailSecondFactorGateKt`.codeFieldLabel, singleLine = true)
            if (codeEntry) TextButton(enabled = !busy, onClick = { scope.launch { busy = true; runCatching {
                // Requests a code for the shown challenge id. Errors stay inside the dialog.
                liveApiRequest("email/second-factor/send", token, JSONObject().put("id", current.getString("id"))) as JSONObject
            }.onSuccess { message = "验证码已发送，5分钟内有效" }.onFailure { message = it.message ?: "发送失败" }; busy = false } }, content = `ComposableSingletons$EmailSecondFactorGateKt`.sendCodeButtonText)
            if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
        } }
    )
}

private suspend fun decide(token: String, current: JSONObject, context: Context, decision: String) {
    // The decision is posted first, so if it throws, credentials are kept and the caller shows the
    // error.
    liveApiRequest("email/second-factor/decision", token, JSONObject().put("id", current.getString("id")).put("decision", decision))
    if (decision == "refuse") {
        // The classes are resolved by name at run time, so renaming either one breaks refusal
        // without a compile error.
        val repository = Class.forName("com.synonix.app.data.PrefsRepository").getConstructor(Context::class.java)
            .newInstance(context.applicationContext)
        // clearCredentials is a suspend function, so it is invoked with this coroutine's continuation.
        suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
            repository.javaClass.getMethod("clearCredentials", Continuation::class.java).invoke(repository, continuation)
        }
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, discarding the current
        // back stack.
        context.startActivity(Intent(context, Class.forName("com.synonix.app.MainActivity"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
