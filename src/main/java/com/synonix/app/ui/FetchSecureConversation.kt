package com.synonix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads the newest page of the secure conversation and the olderPage pages before it, merges them
 * into this device's cache, shows the cached rows decrypted, and marks the peer's newest message
 * read unless readOnly.
 */
internal suspend fun fetchSecureConversation(
    conv: String,
    token: String,
    readOnly: Boolean,
    total: MutableIntState,
    olderPage: MutableIntState,
    context: Context,
    account: String,
    decoded: Map<String, String>,
    rows: MutableState<List<SecureDisplayMessage>>,
    loading: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    error: MutableState<String>,
    lastRead: MutableState<String>,
) {
    loading.value = true
    try {
        val route = "messages?conversationId=${URLEncoder.encode(conv, "UTF-8")}&pageSize=100&page="
        val first = liveApiFreshRequest(route + 1, token)
        total.intValue = first.optInt("total")
        // Ceiling division: a total of 250 makes page 3 the newest, which holds the last 50.
        val newest = (total.intValue + 99) / 100
        val pages = ((newest - olderPage.intValue).coerceAtLeast(1)..newest.coerceAtLeast(1)).map { if (it == 1) first else liveApiFreshRequest(route + it, token) }
        val messages = pages.flatMap { page -> page.optJSONArray("messages")?.let { items -> (0 until items.length()).map(items::getJSONObject) }.orEmpty() }
        val cached = withContext(Dispatchers.IO) { SecureChatCache.merge(context, account, conv, messages, pages.last().optJSONObject("boundary")) }
        rows.value = decodeSecureRows(account, conv, cached, decoded)
        connected.value = true
        val peerNewest = cached.lastOrNull { it.optString("sender") != account }?.optString("id").orEmpty()
        if (!readOnly && peerNewest.isNotBlank() && peerNewest != lastRead.value) {
            liveApiRequest("messages/read", token, JSONObject().put("conversationId", conv))
            lastRead.value = peerNewest
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        connected.value = false
        error.value = failure.message ?: "加密消息加载失败"
    } finally {
        loading.value = false
    }
}

/**
 * The cached rows for display. Texts decrypt once and are kept in decoded (the screen's map) by
 * message id; a text this device holds no key for shows as such and is tried again next time.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun decodeSecureRows(account: String, conv: String, cached: List<JSONObject>, decoded: Map<String, String>): List<SecureDisplayMessage> {
    val texts = decoded as MutableMap<String, String>
    return cached.map { row ->
        val id = row.optString("id")
        val text = texts[id] ?: if (!row.has("encrypted")) row.optString("content") else
            runCatching { SecureChatCrypto.decrypt(account, conv, row) }.onSuccess { texts[id] = it }.getOrElse { "无法解密此消息：${it.message}" }
        SecureDisplayMessage(row, text)
    }
}
