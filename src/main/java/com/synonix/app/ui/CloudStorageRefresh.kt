package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

/**
 * Reads cloud/files into the cloud page's states: whether the drive is offered and enabled, its
 * files, the quota and what is used (drive files and chat attachments), and the month's traffic.
 * On failure the states keep their values and error tells why.
 */
internal suspend fun refreshCloudStorage(
    token: State<String>,
    available: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    serviceEnabled: MutableState<Boolean?>,
    readOnly: MutableState<Boolean>,
    files: MutableState<List<CloudFile>>,
    quota: MutableState<Long>,
    used: MutableState<Long>,
    cloudBytes: MutableState<Long>,
    attachmentBytes: MutableState<Long>,
    traffic: MutableState<JSONObject>,
    error: MutableState<String>,
    bypassCache: Boolean = false,
) {
    loading.value = true
    runCatching { if (bypassCache) liveApiFreshRequest("cloud/files", token.value) else liveApiRequest("cloud/files", token.value) }
        .onSuccess { page ->
            CloudMemory.lists[token.value] = page
            available.value = page.optBoolean("available")
            serviceEnabled.value = page.optBoolean("serviceEnabled")
            readOnly.value = page.optBoolean("readOnly")
            val list = page.optJSONArray("files")
            files.value = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }
                .map { CloudFile(it.getString("id"), it.getString("name"), it.getLong("bytes"), it.optString("createdAt")) }
            quota.value = page.optLong("quota")
            used.value = page.optLong("used")
            cloudBytes.value = page.optLong("cloudBytes")
            attachmentBytes.value = page.optLong("attachmentBytes")
            traffic.value = page.optJSONObject("traffic") ?: JSONObject()
            error.value = ""
        }
        .onFailure { error.value = it.message ?: "无法读取云存储" }
    loading.value = false
}
