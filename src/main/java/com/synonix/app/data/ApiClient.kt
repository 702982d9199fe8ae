/*
 * Wraps LiveApi authentication calls into plain results: login turns a JSON response or any
 * failure into a LoginResult, and me reports whether a token is accepted. Coroutine cancellation
 * is rethrown in both so callers stop normally.
 */
package com.synonix.app.data

import java.util.concurrent.CancellationException
import org.json.JSONObject

object ApiClient {
    const val BASE_URL = "https://chat-test.example"

        suspend fun login(account: String, password: String, loginMode: String = "30days"): LoginResult = try {
            // If LiveApi.appContext is null, requireNotNull throws and the catch below returns a
            // failed result with the connection message.
            val response = LiveApi.request("auth/login", "", JSONObject().put("account", account).put("password", password).put("loginMode", loginMode).put("device", DeviceIdentity.info(requireNotNull(LiveApi.appContext))))
            LoginResult(
                response.optBoolean("ok"),
                response.optString("token").ifBlank { null },
                response.optJSONObject("user")?.toString(),
                null,
                response.optString("loginMode", "temporary"),
                response.optString("expiresAt").takeUnless { it.isBlank() || it == "null" }
            )
        } catch (e: CancellationException) { throw e } catch (e: Exception) { LoginResult(false, null, null, (e as? LiveFailure)?.message ?: "无法连接服务器，请检查网络") }

    data class LoginResult(val ok: Boolean, val token: String?, val userJson: String?, val error: String?, val loginMode: String = "temporary", val expiresAt: String? = null)

    /**
     * Any other error returns false, so a network failure looks like a rejected token.
     */
    suspend fun me(token: String): Boolean = try { LiveApi.request("auth/me", token).optBoolean("ok") } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
}
