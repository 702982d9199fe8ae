package com.synonix.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Points a placeholder server address at the server that the system property synonix.server
 * names (for example http://127.0.0.1:8080); unset, the address stays as it is.
 */
fun serverUrl(url: String): String =
    System.getProperty("synonix.server")?.let { url.replace(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url

/**
 * The app's transport to the chat server: JSON requests and raw blobs under BASE_URL/api/. No
 * body is a GET, a body is a POST; a failed status throws LiveFailure with the server's message.
 */
object LiveApi {
    private var context: Context? = null
    val appContext: Context? get() = context

    /** Chat history per "token:conversationId", in time order; ui/ChatHistoryActions.kt clears entries. */
    private val history = mutableMapOf<String, Any?>()
    private val historyLock = Mutex()

    fun setAppContext(context: Context) {
        this.context = context.applicationContext
    }

    suspend fun request(route: String, token: String, body: JSONObject? = null): JSONObject {
        val bytes = exchange(route, token, body?.toString()?.toByteArray(), "application/json")
        return JSONObject(String(bytes, Charsets.UTF_8).ifBlank { "{}" })
    }

    /** A request sent with the given HTTP method (DELETE, PUT, ...) instead of GET or POST. */
    suspend fun request(route: String, token: String, body: JSONObject?, method: String): JSONObject {
        val bytes = exchange(route, token, body?.toString()?.toByteArray(), "application/json", method)
        return JSONObject(String(bytes, Charsets.UTF_8).ifBlank { "{}" })
    }

    suspend fun blob(route: String, token: String, body: ByteArray? = null): ByteArray =
        exchange(route, token, body, "application/octet-stream")

    /**
     * The change feed after cursor, waiting up to wait seconds for a change: the changed
     * conversations, or, for one conversation, its messages after the cursor-th.
     */
    suspend fun updates(token: String, cursor: Int, conversationId: String? = null, wait: Int = 20): JSONObject {
        val scope = conversationId?.let { "&conversationId=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return request("updates?after=$cursor&wait=$wait$scope", token)
    }

    /** The conversation's whole history, page by page, kept for the conversation. */
    suspend fun messages(conversationId: String, token: String): List<JSONObject> {
        val rows = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            val response = request("messages?conversationId=${URLEncoder.encode(conversationId, "UTF-8")}&page=$page&pageSize=100", token)
            val items = response.getJSONArray("messages")
            for (i in 0 until items.length()) rows += items.getJSONObject(i)
            if (items.length() == 0 || rows.size >= response.optInt("total", rows.size)) break
            page++
        }
        historyLock.withLock { history["$token:$conversationId"] = rows.toList() }
        return rows
    }

    /** The kind of network the app is on, for status lines. */
    fun networkLabel(): String {
        val manager = appContext?.getSystemService(ConnectivityManager::class.java) ?: return "网络"
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "无网络"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            else -> "网络"
        }
    }

    /** A status line for a failed sync. */
    fun connectionHint(error: Exception): String = when (error) {
        is LiveFailure -> if (error.status == 401) "登录已失效，请重新登录" else "服务器错误 ${error.status}：${error.message}"
        is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
        is SocketTimeoutException -> "连接超时，正在重试"
        else -> "连接异常：${error.message ?: error.javaClass.simpleName}"
    }

    private suspend fun exchange(route: String, token: String, body: ByteArray?, type: String, method: String? = null): ByteArray = withContext(Dispatchers.IO) {
        val connection = URL("${serverUrl(ApiClient.BASE_URL)}/api/$route").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 45_000
            connection.setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (method != null) connection.requestMethod = method
            if (body != null) {
                if (method == null) connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val text = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                if (status == 401 && token.isNotBlank()) ClientState.expired(token)
                throw LiveFailure(status, message?.ifBlank { null } ?: text.ifBlank { "HTTP $status" })
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
