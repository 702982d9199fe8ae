package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.LiveApi
import org.json.JSONObject

/** Loads the conversations this account moved to 最近删除, past the page cache; failures are thrown to the caller. */
internal suspend fun loadArchive(token: State<String>, archived: MutableState<List<JSONObject>>) {
    val array = LiveApi.request("conversations", token.value).getJSONArray("conversations")
    archived.value = (0 until array.length()).map(array::getJSONObject).filter { it.optBoolean("archived") }
}
