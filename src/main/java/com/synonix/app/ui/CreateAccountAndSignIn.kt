package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import com.synonix.app.ChatStateWarmup

private suspend fun createAccountAndSignIn(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    account: String,
    repository: Any,
    email: MutableState<String>,
    password: MutableState<String>,
    avatarPayload: MutableState<String>,
    context: android.content.Context,
    onSuccess: () -> Unit
) {
    busy.value = true
    status.value = "正在创建账号"
    runCatching {
        val safeEmail = email.value
        val safePassword = password.value
        registerAccount(account, safeEmail, safePassword)
        status.value = "注册成功，正在登录并同步"
        val loginResult = registerLogin(account, password.value)
        // Registration has already succeeded here, so a failed login still throws and the status
        // shows the server's error or a fallback text.
        if (!registerReadBoolean(loginResult, "getOk")) throw IllegalStateException(registerReadString(loginResult, "getError").ifBlank { "注册成功，但自动登录未完成" })
        val token = registerReadString(loginResult, "getToken")
        if (token.isBlank()) throw IllegalStateException("服务器未返回登录凭证")
        // The repository is invoked reflectively by method name
        registerCallSuspend(repository, "saveCredentials", arrayOf(account, "", true))
        // A blank login mode falls back to "30days".
        registerCallSuspend(repository, "saveToken", arrayOf(token, registerReadString(loginResult, "getUserJson"), registerReadString(loginResult, "getLoginMode").ifBlank { "30days" }, registerReadString(loginResult, "getExpiresAt")))
        if (avatarPayload.value.isNotBlank()) {
            status.value = "正在保存头像"
            uploadPreparedAvatar(token, avatarPayload.value)
        }
        // onSuccess and the saved landing record happen only after this sync returns.
        ChatStateWarmup.awaitInitialSync(token)
    }.onSuccess {
        // The account and time are recorded only when every step above succeeded.
        context.getSharedPreferences("synonix_login_landing", android.content.Context.MODE_PRIVATE)
            .edit()
            .putString("last_account", account)
            .putLong("last_time", System.currentTimeMillis())
            .apply()
        onSuccess()
    }.onFailure { error ->
        val root = registerRootCause(error)
        status.value = root.message ?: "注册未完成，请稍后重试"
    }
    // Cleared after both the success and failure paths.
    busy.value = false
}
