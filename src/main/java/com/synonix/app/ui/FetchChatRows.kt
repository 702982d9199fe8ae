/*
 * Loads conversations and turns them into chat rows. While realtime is on, it reads the updates
 * endpoint with a cursor; otherwise it sends plain requests. The function changes the caller's Ref
 * state: it advances the cursor, clears firstSync after the first call, and turns realtime off for
 * good on a 404 or 405 reply.
 */
package com.synonix.app.ui

import androidx.compose.runtime.State

import com.synonix.app.data.LiveApi
import com.synonix.app.data.LiveFailure

import kotlin.jvm.internal.Ref

internal suspend fun fetchChatRows(realtime: Ref.BooleanRef, cursor: Ref.IntRef, firstSync: Ref.BooleanRef, token: State<String>, me: State<String>): List<ChatRow> {
    val response = if (realtime.element) {
        try {
            // The first call passes wait 0 and later calls pass 20.
            LiveApi.updates(token.value, cursor.element, wait = if (firstSync.element) 0 else 20)
        } catch (error: LiveFailure) {
            // Servers without the updates endpoint fall back to plain polling
            if (error.status !in listOf(404, 405)) throw error
            realtime.element = false
            LiveApi.request("conversations", token.value)
        }
    } else {
        LiveApi.request("conversations", token.value)
    }
    // The cursor is read only in realtime mode, so after fallback the plain response needs no
    // cursor field.
    if (realtime.element) cursor.element = response.getInt("cursor")
    firstSync.element = false
    val list = response.getJSONArray("conversations")
    return (0 until list.length()).map { index ->
        val item = list.getJSONObject(index)
        val participants = item.getJSONArray("participants")
        // Leaves out the current user, so participants [a, me, b] give "a, b".
        val names = (0 until participants.length()).map(participants::getString).filter { candidate -> candidate != me.value }.joinToString(", ")
        when {
            // Archived conversations map to null, and filterNotNull drops them.
            item.optBoolean("archived") -> null
            else -> {
                val last = item.optJSONObject("lastMessage")
                val content = last?.optString("content").orEmpty()
                val expiresAt = item.optString("temporaryExpiresAt")
                // A blank value or the literal text null means the chat is not temporary and keeps
                // an unprefixed preview.
                val preview = if (expiresAt.isNotBlank() && expiresAt != "null") "临时聊天 · $content" else content
                ChatRow(item.getString("id"), names, preview)
            }
        }
    }.filterNotNull()
}
