/*
 * Renders a registration form and turns its input into a new account plus a stored login session.
 * Five text fields feed Compose state, and the register button runs local checks in a fixed order,
 * stopping at the first failure. Only when every check passes does a coroutine send the
 * registration request, log in with the same credentials, save the returned token through the
 * repository and call onSuccess. A shared busy flag locks every control from submission until the
 * coroutine ends, and error holds the single message shown under the fields.
 */
package com.synonix.app.ui

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.synonix.app.data.ApiClient
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun RegisterScreen(
    repository: PrefsRepository,
    onBack: () -> Unit,
    onSuccess: () -> Unit
) {
    var account by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeated by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The lambda is remembered only against scope, repository and onSuccess, yet it still sees the
    // latest field text, because the delegated vars read their state holders each time it is
    // called.
    val onRegister = remember(scope, repository, onSuccess) {
        {
            // Requires a lowercase ASCII letter followed by 2 to 23 lowercase letters, digits or
            // underscores, for 3 to 24 characters in total; "ab" fails, "a_1" passes, and any
            // uppercase letter fails.
            val accountPattern = Regex("^[a-z][a-z0-9_]{2,23}$")
            when {
                !accountPattern.matches(account.trim()) -> error = "请按规则填写账号"
                // An empty nickname passes, so the field is optional; 81 characters after trimming
                // is rejected.
                nickname.trim().length > 80 -> error = "昵称最多 80 个字符"
                !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> error = "请填写有效邮箱"
                // The password is not trimmed, so its spaces count; the bounds are inclusive, so 7
                // characters fails and 8 or 128 pass.
                password.length !in 8..128 -> error = "密码至少 8 个字符，最多 128 个字符"
                password != repeated -> error = "两次密码不一致"
                else -> {
                    // Setting busy before launching disables the button and fields, so a second
                    // tap cannot start a parallel registration.
                    busy = true
                    error = ""
                    scope.launch {
                        try {
                            // The response is not used; only an exception thrown here skips the
                            // login and reaches the error message.
                            LiveApi.request("auth/register", "", JSONObject()
                                .put("account", account.trim())
                                .put("nickname", nickname.trim())
                                .put("email", email.trim())
                                .put("password", password))
                            // Logs in with the same trimmed account and untrimmed password that
                            // were just registered.
                            val login = ApiClient.login(account.trim(), password)
                            if (!login.ok || login.token.isNullOrEmpty()) {
                                // By this point the registration call has already returned, so
                                // this message points the user to the login screen instead of
                                // asking them to register again.
                                throw IOException("注册成功，但自动登录未完成；请返回登录。${login.error ?: ""}")
                            }
                            // Credentials and token are saved only after a login with a non-empty
                            // token, so a failed login leaves nothing stored.
                            repository.saveCredentials(account.trim(), "", false)
                            repository.saveToken(
                                login.token,
                                login.userJson ?: "",
                                login.loginMode,
                                login.expiresAt
                            )
                            // The password fields are cleared only on success; after a failure
                            // they keep their text so the user can resubmit.
                            password = ""
                            repeated = ""
                            onSuccess()
                        } catch (e: CancellationException) {
                            // Cancellation, such as when the scope ends as the screen leaves
                            // composition, is rethrown rather than shown as an error; the finally
                            // block still runs.
                            throw e
                        } catch (e: Exception) {
                            // Covers failures from the request, the login check and saving alike,
                            // using a fallback message when the exception has none.
                            error = e.message ?: "注册未确认，请稍后核对"
                        } finally {
                            // Runs on every exit path, so the form never stays locked after a
                            // failure.
                            busy = false
                        }
                    }
                }
            }
        }
    }

    // The vertical scroll together with imePadding keeps the lower fields and the button reachable
    // while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Leaving is blocked while a request is running.
        TextButton(enabled = !busy, onClick = onBack) { Text("← 返回登录") }
        Spacer(Modifier.height(24.dp))
        Text("创建 SynoNix 账号", style = MaterialTheme.typography.headlineLarge)
        Text(
            "注册后即可和其他用户聊天",
            modifier = Modifier.padding(vertical = 16.dp)
        )
        OutlinedTextField(
            value = account,
            onValueChange = { account = it },
            enabled = !busy,
            singleLine = true,
            label = { Text("账号") },
            supportingText = { Text("字母开头，3-24 位字母、数字或下划线") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = nickname,
            onValueChange = { nickname = it },
            enabled = !busy,
            singleLine = true,
            label = { Text("昵称（可选）") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            enabled = !busy,
            singleLine = true,
            label = { Text("邮箱") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            enabled = !busy,
            singleLine = true,
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = repeated,
            onValueChange = { repeated = it },
            enabled = !busy,
            singleLine = true,
            label = { Text("确认密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // Submission clears error, so an old message disappears as soon as a valid attempt starts.
        if (error.isNotEmpty()) {
            Text(
                error,
                modifier = Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        Button(
            enabled = !busy,
            onClick = { onRegister() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
        ) {
            // The label follows busy, so it shows progress for the whole time the coroutine runs.
            Text(if (busy) "正在创建…" else "注册并开始聊天")
        }
        Text(
            "昵称可自由填写；建议使用较长且独立的密码，不强制组合。邮箱仅供账号使用，尚未完成邮件验证。",
            modifier = Modifier.padding(top = 20.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
