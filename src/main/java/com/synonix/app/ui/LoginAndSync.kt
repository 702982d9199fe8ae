package com.synonix.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.synonix.app.ChatStateWarmup
import org.json.JSONObject

internal suspend fun loginAndSync(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    normalized: String,
    repository: Any,
    history: SharedPreferences,
    password: MutableState<String>,
    mode: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    busy.value = true
    status.value = "正在登录"
    try {
        val result = callLogin(normalized, password.value, mode.value)
        if (!readBoolean(result, "getOk")) {
            val message = readString(result, "getError")
            throw IllegalStateException(message.ifBlank { "登录未完成，请重试" })
        }
        val token = readString(result, "getToken")
        if (token.isBlank()) throw IllegalStateException("服务器未返回登录凭证")
        // Bad JSON or a missing account gives empty, so the typed account is saved instead.
        val account = runCatching { JSONObject(readString(result, "getUserJson")).optString("account") }.getOrNull().orEmpty()
        repository.callSuspend("saveCredentials", account.ifBlank { normalized }, "", true)
        repository.callSuspend("saveToken", token, readString(result, "getUserJson"), readString(result, "getLoginMode").ifBlank { mode.value }, readString(result, "getExpiresAt"))
        status.value = "正在同步聊天记录"
        ChatStateWarmup.awaitInitialSync(token)
        // Written only after the initial sync finishes, so a failed sync keeps the previous last
        // account.
        history.edit().putString("last_account", normalized).putString("last_mode", mode.value).putLong("last_time", System.currentTimeMillis()).apply()
    } catch (error: Throwable) {
        val root = rootCause(error)
        status.value = root.message ?: "登录失败，请稍后重试"
        // The return skips the reset at the end, so busy must be cleared here.
        busy.value = false
        return
    }
    // Outside the try, so errors from onLoginSuccess propagate instead of becoming a status
    // message.
    status.value = "您已上线"
    onLoginSuccess()
    busy.value = false
}
