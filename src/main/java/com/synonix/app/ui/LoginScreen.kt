/*
 * Shows a sign-in form and prefills the account field from the repository's stored account. The
 * user picks one of three keep-signed-in modes and submits through ApiClient.login, on a coroutine
 * tied to the composition. A good reply is saved through PrefsRepository, then the code waits on
 * ChatStateWarmup.awaitInitialSync before calling onLoginSuccess. While a request runs, the busy
 * flag disables the inputs and the buttons, except the offline button, which is disabled at all
 * times. The error string carries any failure text back into the form.
 */
package com.synonix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synonix.app.ChatStateWarmup
import com.synonix.app.R
import com.synonix.app.data.ApiClient
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Navigation is left to the caller: each button hands control back through one of the lambda
 * parameters, and only a finished login calls onLoginSuccess.
 */
@Composable
fun LoginScreen(
    repository: PrefsRepository,
    onRegister: () -> Unit,
    onLoginSuccess: () -> Unit,
    onEnterOfflineChat: () -> Unit,
    onContactSupport: () -> Unit
) {
    // The flow starts from an empty string, so the effect below first sees "" and changes nothing
    // until the stored account is emitted.
    val savedAccount by repository.account.collectAsStateWithLifecycle(initialValue = "")
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only the mode uses rememberSaveable, so it survives recreation of the activity. Account,
    // password, busy and error go back to their start values.
    var loginMode by rememberSaveable { mutableStateOf("30days") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on savedAccount, so it runs again on each new emission. The stored value fills the
    // field only while the field is empty. If the user has already typed "a", a later emission of
    // the saved account is ignored.
    LaunchedEffect(savedAccount) { if (account.isEmpty()) account = savedAccount }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Image(painter = painterResource(R.drawable.ic_launcher), contentDescription = "SynoNix", modifier = Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)))
            Text("SynoNix", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.headlineLarge)
            Text("登录，和朋友开始聊天", modifier = Modifier.padding(top = 6.dp, bottom = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = account,
                onValueChange = {
                    account = it
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("账号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii), singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true
            )
            Text("保持登录", modifier = Modifier.align(Alignment.Start).padding(top = 18.dp), style = MaterialTheme.typography.labelLarge)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair maps the mode key sent to the server to its chip label. Weight 1f
                // splits the row evenly across the three chips.
                listOf(
                    "temporary" to "临时",
                    "30days" to "30天",
                    "permanent" to "永久"
                ).forEach { (mode, label) ->
                    FilterChip(
                        selected = loginMode == mode,
                        onClick = {
                            loginMode = mode
                        },
                        label = { Text(label) },
                        modifier = Modifier.weight(1f),
                        enabled = !busy
                    )
                }
            }
            // Any mode other than the first two keys falls through to the third hint, so a new key
            // added to the chips also needs a branch here.
            val hint = when (loginMode) {
                "temporary" -> "仅本次运行；进程结束或最长12小时后需重新登录。熄屏不退出。"
                "30days" -> "在本机保持登录30天，无需重复输入密码。"
                else -> "在本机长期免登录，直到退出、账号禁用或密码变更。"
            }
            Text(hint, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Cleared on each submit that passes validation, so the message shown is always from
            // the latest attempt.
            if (error.isNotEmpty()) Text(error, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            // Only the account is trimmed. The password goes out exactly as typed, so leading or
            // trailing spaces in it are kept. Busy is set before the launch, which disables the
            // controls at once and blocks a second tap while the first request runs.
            Button(onClick = {
                val typedAccount = account.trim(); val typedPassword = password
                if (typedAccount.isEmpty() || typedPassword.isEmpty()) { error = "请输入账号和密码"; return@Button }
                busy = true; error = ""
                scope.launch {
                    // The finally block also runs on the early return below, so busy is reset on
                    // every path out of the coroutine.
                    try {
                        val result = ApiClient.login(typedAccount, typedPassword, loginMode)
                        val token = result.token
                        // A reply marked ok but carrying a null or empty token still counts as a
                        // failure, and the server's error text is shown when present.
                        if (!result.ok || token.isNullOrEmpty()) {
                            error = result.error ?: "登录未完成，请重试"
                            return@launch
                        }
                        // The account and token are saved before the warmup wait. If that wait
                        // throws, the token is already stored, yet the screen stays put and shows
                        // the error.
                        repository.saveCredentials(typedAccount, "", true)
                        // A missing user payload is saved as an empty string, not as null.
                        repository.saveToken(token, result.userJson ?: "", result.loginMode, result.expiresAt)
                        ChatStateWarmup.awaitInitialSync(token)
                        // The password is cleared only on success, so after a failed attempt the
                        // user can retry without typing it again.
                        password = ""
                        onLoginSuccess()
                    }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { error = e.message ?: "登录失败" }
                    finally { busy = false }
                }
            }, modifier = Modifier.fillMaxWidth().padding(top = 22.dp).height(52.dp), enabled = !busy) {
                // While busy, the spinner takes the place of the label inside the disabled button.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp) else Text("登录")
            }
            OutlinedButton(
                onClick = onRegister,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(52.dp),
                enabled = !busy
            ) {
                Text("注册新账号")
            }
            TextButton(onClick = onContactSupport, modifier = Modifier.padding(top = 8.dp), enabled = !busy) { Text("联系我们") }
            Spacer(Modifier.height(24.dp))
            HorizontalDivider()
            // The enabled flag is fixed at false, so this button does not respond to taps whatever
            // the busy state.
            TextButton(
                onClick = onEnterOfflineChat,
                modifier = Modifier.padding(top = 8.dp),
                enabled = false
            ) { Text("离线模式不可用（必须联网）") }
            Text("评估版 0.14.0", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
