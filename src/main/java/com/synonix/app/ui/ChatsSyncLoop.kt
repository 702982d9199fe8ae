/*
 * Keeps a chat list in step with the server by fetching rows on a background dispatcher until the
 * scope stops, then writing the rows, a status line and an error flag into Compose state. The
 * cursor, first-sync and realtime flags live in Ref holders that fetchChatRows updates between
 * rounds.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.synonix.app.data.LiveApi

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private suspend fun runChatsSync(scope: CoroutineScope, token: State<String>, me: State<String>, chats: MutableState<List<ChatRow>>, status: MutableState<String>, error: MutableState<Boolean>) {
    val cursor = Ref.IntRef()
    val firstSync = Ref.BooleanRef().apply { element = true }
    val realtime = Ref.BooleanRef().apply { element = true }
    while (scope.isActive) {
        try {
            val rows = withContext(Dispatchers.Default) { fetchChatRows(realtime, cursor, firstSync, token, me) }
            // Assigns only when the rows differ, which skips a redundant state write.
            if (chats.value != rows) chats.value = rows
            status.value = "${LiveApi.networkLabel()} · 已同步"
            error.value = false
        } catch (exception: CancellationException) {
            // Rethrows cancellation so the loop ends instead of reporting it as a connection
            // error.
            throw exception
        } catch (exception: Exception) {
            status.value = LiveApi.connectionHint(exception)
            error.value = true
        }
        // Waits 2 s after a failure, 15 s in realtime mode and 30 s once plain polling is in use.
        delay(if (error.value) 2000L else if (realtime.element) 15000L else 30000L)
    }
}
