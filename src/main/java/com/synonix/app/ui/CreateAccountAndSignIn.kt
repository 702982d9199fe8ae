/*
 * Registers an account through the live API, signs in with the same password, stores the token,
 * uploads any prepared avatar and waits for the first chat sync before calling onSuccess. The
 * caller's Compose state holders carry the busy flag and status text. Any exception inside the
 * chain stops the remaining steps, and the message of its innermost cause becomes the status.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import com.synonix.app.ChatStateWarmup
import com.synonix.app.data.ApiClient
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import org.json.JSONObject

private suspend fun createAccountAndSignIn(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    account: String,
    repository: PrefsRepository,
    email: MutableState<String>,
    password: MutableState<String>,
    avatarPayload: MutableState<String>,
    context: android.content.Context,
    onSuccess: () -> Unit
) {
    busy.value = true
    status.value = "正在创建账号"
    runCatching {
        LiveApi.request("auth/register", "", JSONObject().put("account", account).put("email", email.value).put("password", password.value))
        status.value = "注册成功，正在登录并同步"
        val loginResult = ApiClient.login(account, password.value)
        // A login failure after registration has succeeded throws here, so onSuccess is never
        // reached; a blank server error falls back to a fixed message.
        if (!loginResult.ok) throw IllegalStateException(loginResult.error.orEmpty().ifBlank { "注册成功，但自动登录未完成" })
        val token = loginResult.token.orEmpty()
        if (token.isBlank()) throw IllegalStateException("服务器未返回登录凭证")
        repository.saveCredentials(account, "", true)
        // A blank login mode is stored as "30days".
        repository.saveToken(token, loginResult.userJson.orEmpty(), loginResult.loginMode.ifBlank { "30days" }, loginResult.expiresAt)
        if (avatarPayload.value.isNotBlank()) {
            status.value = "正在保存头像"
            uploadPreparedAvatar(token, avatarPayload.value)
        }
        ChatStateWarmup.awaitInitialSync(token)
    }.onSuccess {
        context.getSharedPreferences("synonix_login_landing", android.content.Context.MODE_PRIVATE)
            .edit()
            .putString("last_account", account)
            .putLong("last_time", System.currentTimeMillis())
            .apply()
        onSuccess()
    }.onFailure { error ->
        val root = generateSequence(error) { it.cause }.last()
        status.value = root.message ?: "注册未完成，请稍后重试"
    }
    // The busy flag is cleared after either outcome, because runCatching absorbs the failure.
    busy.value = false
}
