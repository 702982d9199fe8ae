/*
 * Shows an account email panel. It loads the stored token and the email status once, then lets the
 * user request a code, submit a six-digit code, and choose which login identifiers are allowed.
 * All values live in remembered Compose state: the launched load fills them in and sets loaded,
 * and every section except the title, the email line and the message stays hidden until then. Each
 * action runs in the composition's coroutine scope and sets busy, which disables the controls
 * while its request runs. Each action reports its outcome or the exception message through
 * message.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun EmailVerificationRow() {
    // Used both to build the repository reflectively and for the profile sync after a successful
    // verify; both receive its applicationContext.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var token by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var verified by remember { mutableStateOf(false) }
    // Zero means no deadline is known, and the deadline line below is shown only when this is
    // positive; the value is read as epoch milliseconds by Date.
    var verificationDueAt by remember { mutableStateOf(0L) }
    // Defaults to 14 both here and when the response lacks the field.
    var verificationDaysRemaining by remember { mutableStateOf(14) }
    // Holds one of the radio values "id", "email" or "both", and falls back to "both" when the
    // response omits it.
    var identifiers by remember { mutableStateOf("both") }
    var loaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var emailAvailable by remember { mutableStateOf(false) }

    // The Unit key makes this run once per entry into composition. A failure at any step,
    // including the class lookup, the token read or the request, skips the remaining assignments
    // and leaves loaded false.
    LaunchedEffect(Unit) {
        runCatching {
            // The preferences repository is looked up reflectively to read the stored token.
            val repoClass = Class.forName("com.synonix.app.data.PrefsRepository")
            val repo = repoClass.getConstructor(Context::class.java).newInstance(context.applicationContext)
            @Suppress("UNCHECKED_CAST")
            token = (repoClass.getMethod("getToken").invoke(repo) as Flow<String>).first()
            val response = liveApiRequest("email/status", token)
            email = response.optString("email")
            verified = response.optBoolean("verified")
            emailAvailable = response.optBoolean("available")
            identifiers = response.optString("loginIdentifiers", "both")
            verificationDueAt = response.optLong("verificationDueAt")
            verificationDaysRemaining = response.optInt("verificationDaysRemaining", 14)
            // Stores the raw status response under the token in the shared EmailDeadlineMemory
            // map.
            EmailDeadlineMemory.states[token] = response
            loaded = true
        }.onFailure { message = it.message ?: "邮箱状态加载失败" }
    }

    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("邮箱", style = MaterialTheme.typography.titleMedium)
            // After loading, a blank email shows the unbound placeholder instead of an empty line.
            Text(if (loaded) email.ifBlank { "未绑定邮箱" } else "正在加载")
            if (loaded) Text(
                if (verified) "已验证" else "待验证",
                color = if (verified) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (loaded && !verified) {
                Text(
                    "必须在 14 天内认证您的邮箱，否则账号可能会受到限制。",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // With 3 days remaining this shows the remaining-days text; with 0 or fewer it
                // shows the overdue text; either way the deadline follows, formatted in the
                // default locale.
                if (verificationDueAt > 0L) Text(
                    "${if (verificationDaysRemaining > 0) "剩余 $verificationDaysRemaining 天" else "验证期限已过，请尽快认证"} · 截止 ${DateFormat.getDateInstance().format(Date(verificationDueAt))}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Code entry needs a bound email; it still appears when sending is unavailable, but
            // the send button stays disabled.
            if (loaded && !verified && email.isNotBlank()) {
                if (!emailAvailable) Text("管理员尚未启用发件邮箱", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = code,
                    onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = `ComposableSingletons$EmailVerificationKt`.codeFieldLabel,
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy = true
                                message = ""
                                // The send request carries an empty JSON body; only success or a
                                // thrown error matters.
                                runCatching { liveApiRequest("email/send", token, JSONObject()) }
                                    .onSuccess { message = "验证码已发送，5 分钟内有效" }
                                    .onFailure { message = it.message ?: "发送失败" }
                                // Because runCatching absorbs the failure, busy is reset on both
                                // paths.
                                busy = false
                            }
                        },
                        enabled = !busy && emailAvailable,
                        content = `ComposableSingletons$EmailVerificationKt`.sendCodeButtonText
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                message = ""
                                // The code is read when the click runs, so it is the value
                                // currently in the field.
                                runCatching { liveApiRequest("email/verify", token, JSONObject().put("code", code)) }
                                    .onSuccess {
                                        verified = true
                                        // Replaces the cached status with an object holding only
                                        // verified true, so the earlier deadline fields are no
                                        // longer in that entry.
                                        EmailDeadlineMemory.states[token] = JSONObject().put("verified", true)
                                        code = ""
                                        message = "邮箱验证成功"
                                        // Drops the cached profile page for this token before
                                        // pulling the profile again from the cloud.
                                        PageReadCache.invalidate(token, "profile")
                                        syncProfileFromCloud(context.applicationContext, token)
                                    }
                                    .onFailure { message = it.message ?: "验证失败" }
                                busy = false
                            }
                        },
                        enabled = !busy && code.length == 6,
                        content = `ComposableSingletons$EmailVerificationKt`.verifyButtonText
                    )
                }
            }
            if (loaded) {
                Text("允许的登录方式", style = MaterialTheme.typography.titleSmall)
                // The first item of each pair is the value sent to the server and compared with
                // identifiers; the second is the label shown.
                listOf("id" to "仅 SynoNix ID 登录", "email" to "仅邮箱登录（密码／验证码）", "both" to "SynoNix ID 和邮箱均支持").forEach { (value, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = identifiers == value,
                            onClick = {
                                scope.launch {
                                    busy = true
                                    // identifiers changes only after the server accepts, so on
                                    // failure the selection stays where it was.
                                    runCatching { liveApiRequest("email/settings", token, JSONObject().put("loginIdentifiers", value)) }
                                        .onSuccess { identifiers = value; message = "登录选项已保存" }
                                        .onFailure { message = it.message ?: "保存失败" }
                                    busy = false
                                }
                            },
                            enabled = !busy
                        )
                        Text(label, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Shows whichever outcome was written last by the load, send, verify or settings
            // actions.
            if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
        }
    }
}
