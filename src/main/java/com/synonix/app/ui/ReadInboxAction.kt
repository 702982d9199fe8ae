package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Marks the message read, then swaps its row by id and drops the cached page keyed "token:filter".
 * A missing unreadCount stores 0. Failure shows the thrown message or the fallback text. busy
 * resets either way.
 */
internal class ReadInboxAction(private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val error: MutableState<String>, private val token: String, private val message: InboxMessage, private val rows: MutableState<List<InboxMessage>>, private val filter: MutableState<String>, private val selected: MutableState<InboxMessage?>) : () -> Unit { override fun invoke() { scope.launch { busy.value = true; error.value = ""; runCatching { liveApiRequest("inbox/read",token,JSONObject().put("id",message.id)) }.onSuccess { response -> val read=message.copy(readAt=response.optString("readAt")); rows.value = rows.value.map{ item -> if(item.id==message.id)read else item }; InboxMemory.unread[token]=response.optInt("unreadCount"); InboxMemory.pages.remove(token+":"+filter.value); selected.value = read }.onFailure{ failure -> error.value = failure.message?:"\u6d88\u606f\u5df2\u64a4\u56de\u6216\u6682\u65f6\u65e0\u6cd5\u67e5\u770b" }; busy.value = false } } }
