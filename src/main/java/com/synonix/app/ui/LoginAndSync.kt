/*
 * Logs in through ApiClient, saves the returned account and token to PrefsRepository, waits for
 * the first chat sync, records the account and mode in the history prefs, then calls
 * onLoginSuccess. The busy and status states drive the UI and are updated at each step.
 */
package com.synonix.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.synonix.app.ChatStateWarmup
import com.synonix.app.data.ApiClient
import com.synonix.app.data.PrefsRepository
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

internal suspend fun loginAndSync(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    normalized: String,
    repository: PrefsRepository,
    history: SharedPreferences,
    password: MutableState<String>,
    mode: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    busy.value = true
    status.value = "正在登录"
    try {
        val result = ApiClient.login(normalized, password.value, mode.value)
        if (!result.ok) {
            val message = result.error.orEmpty()
            throw IllegalStateException(message.ifBlank { "登录未完成，请重试" })
        }
        val token = result.token.orEmpty()
        if (token.isBlank()) throw IllegalStateException("服务器未返回登录凭证")
        // A missing "account" field or malformed userJson gives an empty string, so the normalized
        // input is saved instead.
        val account = runCatching { JSONObject(result.userJson.orEmpty()).optString("account") }.getOrNull().orEmpty()
        repository.saveCredentials(account.ifBlank { normalized }, "", true)
        repository.saveToken(token, result.userJson.orEmpty(), result.loginMode.ifBlank { mode.value }, result.expiresAt)
        status.value = "正在同步聊天记录"
        // History is written only after this sync returns, so a failed sync leaves the last
        // account unchanged.
        ChatStateWarmup.awaitInitialSync(token)
        history.edit().putString("last_account", normalized).putString("last_mode", mode.value).putLong("last_time", System.currentTimeMillis()).apply()
    } catch (error: Throwable) {
        // Cancellation is rethrown rather than shown as a failure, and busy is left as it is.
        if (error is CancellationException) throw error
        // Uses the deepest cause's message, so a wrapped error shows its original text.
        val root = generateSequence(error) { it.cause }.last()
        status.value = root.message ?: "登录失败，请稍后重试"
        busy.value = false
        return
    }
    status.value = "您已上线"
    onLoginSuccess()
    busy.value = false
}
