/*
 * Holds a token and shared support state so a refresh can be started later with one suspend call.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SupportRefreshJob(
    private val token: String,
    private val thread: MutableState<JSONObject?>,
    private val inboxUnread: MutableState<Int>,
    private val staffOnline: MutableState<Boolean?>,
    private val presenceKnown: MutableState<Boolean?>,
    private val error: MutableState<String?>,
) {
    /**
     * Passes the stored values to refresh in constructor order.
     */
    suspend fun execute() = refresh(token, thread, inboxUnread, staffOnline, presenceKnown, error)
}
